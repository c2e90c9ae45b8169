/*
 * Holds JCommander option groups that commands combine: each nested class binds command-line flags
 * to public fields. The schema and version groups also carry checks that callers run after
 * parsing.
 */
package ru.cft.platform.buildmanager.utils;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;

public class ParameterList {

    public static class SchemaParameters {
        @Parameter(names = "-schema", required = true) public String schema;

        public void validateCommonParameters()
        {
            // Rejects both an absent and an empty schema, e.g. -schema "", and the exception
            // message is just the flag name.
            if (schema == null || schema.isEmpty())
                throw new ParameterException( "-schema" );
        }
    }

    public static class VersionParameters {
        @Parameter(names = "-version", required = true) public String propsXml;

        public void validateCommonParameters()
        {
            // Only checks that the path exists. A null propsXml ends in a NullPointerException
            // from the File constructor, not a ParameterException.
            if (!new File( propsXml ).exists())
                throw new ParameterException( "-version: " + propsXml );
        }
    }

    public static class PomParameters {
        /**
         * When -pom is not given, the field keeps this default.
         */
        @Parameter(names = "-pom") public String pom = "platform-parent-pom";
    }

    public static class ApplicationParameters {
        @Parameter(names = "-maven") public boolean mavenMode;
        @Parameter(names = "-uploadInterface") public boolean uploadInterface;
        @Parameter(names = "-nogen") public boolean noGen;
        @Parameter(names = "-view") public boolean VIEW;
        @Parameter(names = "-nometa") public boolean noMeta;
    }

    public static class MainfestParameters {
        @Parameter(names = "-osgi") public boolean osgiManifest;
    }

    public static class OptimizeParameters {
        @Parameter(names = "-pckpath") public String pckpath;
        @Parameter(names = "-update") public boolean update;
    }

    public static class ExportParameters {
        /**
         * Without -dest, downloads go to the relative folder lib.
         */
        @Parameter(names = "-dest") public String destFolder = "lib";
    }
}
