/*
 * Prepares build files for a schema from templates. init stores a positional parameter array and
 * loads <schema>.properties, and the replacer methods then render the config, pom and manifest
 * templates through Utils.template. init has to run before configReplacer, either
 * pomVersionReplacer or manifestVersionReplacer, because they read params and schemaParameters.
 */
package ru.cft.platform.buildmanager.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import ru.cft.platform.configuration.utils.Utils;

public class Script {

    private String[] params; // schema, dir, pomTemplate, config, pom
    private Map<String, String> schemaParameters;

    // копирует файл версий в рабочую папку, если он лежит в другом месте
    public static String[] extractPropsXml( String propsXml, String pom )
    {
        // Compares the absolute path of the source with a same-named file in the current
        // directory. The content is copied only when the two differ, so a file that is already
        // local is not rewritten.
        File source = new File( propsXml ).getAbsoluteFile(), here = new File( source.getName() ).getAbsoluteFile();
        if (!source.equals( here ))
            Utils.write( here.getPath(), Utils.read( source.getPath() ) );
        // Returns the local file name paired with pom, e.g. "/x/versions.xml" and "p" give
        // {"versions.xml", "p"}.
        return new String[] { here.getName(), pom };
    }

    public static String getJavaPath( String config )
    {
        // Takes the first value found for the java tag in the config file.
        return Utils.readTags( config, "java" )[0];
    }

    public void init( String[] params )
    {
        this.params = params;
        schemaParameters = read( params[0] + ".properties" );
    }

    public Map<String, String> getSchemaParameters()
    {
        return schemaParameters;
    }

    public void configReplacer()
    {
        // Works on a copy, so schemaParameters stays unchanged; the keys schema, dir and java
        // override any same-named entries from the properties file.
        Map<String, String> values = new HashMap<>( schemaParameters );
        values.put( "schema", params[0] );
        values.put( "dir", params[1] );
        values.put( "java", System.getProperty( "java.home" ) );
        Utils.template( "config.xml", values, params[3] );
    }

    public void pomVersionReplacer()
    {
        pomVersionReplacer( 0 );
    }

    // parts > 0: в версиях остаются первые parts частей
    public void pomVersionReplacer( int parts )
    {
        Map<String, String> values = read( "build.properties" );
        if (parts > 0)
            values.replaceAll( ( k, v ) -> v.replaceAll( "^((?:[^.]*\\.){" + (parts - 1) + "}[^.]*).*", "$1" ) );
        Utils.template( params[2], values, params[1] + "/pom.xml" );
    }

    public void manifestVersionReplacer()
    {
        Utils.template( "MANIFEST.MF", read( "build.properties" ), params[1] + "/target/classes/META-INF/MANIFEST.MF" );
    }

    private static Map<String, String> read( String file )
    {
        Properties props = Utils.load( file );
        // Builds a plain string map over every string property name, including any defaults of the
        // loaded Properties.
        return props.stringPropertyNames().stream().collect( Collectors.toMap( k -> k, props::getProperty ) );
    }
}
