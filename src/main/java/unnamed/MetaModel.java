/*
 * Prepares and fetches a schema's metamodel XML in the MetaModel folder. changePom has to run
 * before download, because it sets the business application version that both the rendered pom and
 * the download coordinate use. deploy publishes a given file together with the pom.xml beside it.
 */
package unnamed;

import java.io.File;
import java.util.List;
import java.util.Map;

import ru.cft.platform.buildmanager.utils.ParameterList;
import ru.cft.platform.configuration.utils.PropertiesXML;
import ru.cft.platform.configuration.utils.Utils;

public class MetaModel {

    private static final String FOLDER = "MetaModel";

    private final ParameterList.SchemaParameters sParams;
    private String version; // версия приложения

    public MetaModel( ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams, ParameterList.PomParameters pomParams )
    {
        this.sParams = sParams;
    }

    public void createFolder()
    {
        new File( FOLDER ).mkdirs();
    }

    public void runScripts()
    {
        Utils.userScripts( "metamodel_scripts" );
    }

    public void changePom( List<PropertiesXML.Property> versionMap )
    {
        version = Utils.getVersionProp( versionMap, Utils.BUSINESS_APP );
        // The template gets the schema and the version, the latter under the key
        // Utils.BUSINESS_APP.
        Utils.template( "pom_metamodel.xml", Map.of( "schema", sParams.schema, Utils.BUSINESS_APP, version ), FOLDER + "/pom.xml" );
    }

    public String getMetaModelFilePath()
    {
        return new File( FOLDER, "metamodel-" + sParams.schema + ".xml" ).getAbsolutePath();
    }

    public void download( String schema )
    {
        // The file is renamed only when Utils.download reports success. For example, schema s with
        // version 1.0 moves metamodel-s-1.0.xml to metamodel-<sParams.schema>.xml, so the target
        // name always follows sParams.schema, not the argument.
        if (Utils.download( "ibso:metamodel-" + schema + ":" + version + ":xml", FOLDER ))
            Utils.move( FOLDER + "/metamodel-" + schema + "-" + version + ".xml", getMetaModelFilePath() );
    }

    // из рабочей папки: Maven не читает pom с packaging xml как проект
    public static void deploy( String path )
    {
        Utils.mvnDeployJarWithPom( ".", path, "", new File( path ).getParent() + "/pom.xml" );
    }
}
