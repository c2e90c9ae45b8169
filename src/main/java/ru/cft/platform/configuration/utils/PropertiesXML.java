/*
 * Reads a versions XML file whose property elements carry name, groupId, artifactId, version and
 * tag attributes, and wraps each element in a Property view. init also renders a file from the
 * template of the same base name, filling in schema, pom and each property's version keyed by the
 * property name.
 */
package ru.cft.platform.configuration.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PropertiesXML {

    public static class Property {

        private final Element e; // <property name groupId artifactId version tag/>

        Property( Element e )
        {
            this.e = e;
        }

        /**
         * An absent attribute comes back as an empty string, as DOM getAttribute returns.
         */
        public String getName() { return e.getAttribute( "name" ); }

        public String getGroupId() { return e.getAttribute( "groupId" ); }

        public String getArtifactId() { return e.getAttribute( "artifactId" ); }

        public String getVersion() { return e.getAttribute( "version" ); }

        public String getTag() { return e.getAttribute( "tag" ); }
    }

    public static List<Property> read( String propsXml )
    {
        List<Property> list = new ArrayList<>();
        try
        {
            // Collects property elements at any depth in document order. Any parse or I/O failure
            // is rethrown as a RuntimeException whose message is the file path.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( propsXml ) ).getElementsByTagName( "property" );
            for ( int i = 0; i < nodes.getLength(); i++ )
                list.add( new Property( (Element) nodes.item( i ) ) );
        }
        catch (Exception e)
        {
            throw new RuntimeException( propsXml, e );
        }
        return list;
    }

    // fileName из одноимённого шаблона: ${schema}, ${pom}, ${<свойство>} - его версия
    public List<Property> init( String propsXml, String fileName, String schema, String pom, boolean overwrite )
    {
        List<Property> list = read( propsXml );
        // Map.of is wrapped in a HashMap because that map is immutable. A property named schema or
        // pom overrides those values, and a later duplicate name wins.
        Map<String, String> values = new HashMap<>( Map.of( "schema", schema, "pom", pom ) );
        list.forEach( p -> values.put( p.getName(), p.getVersion() ) );
        // An existing file is kept unless overwrite is set; the parsed list is returned either
        // way.
        if (overwrite || !new File( fileName ).exists())
            Utils.template( new File( fileName ).getName(), values, fileName );
        return list;
    }
}
