// Stand-in for the platform's ddl2hbm: <config> meth2source (a class per CLASSES row), source2class [-pckpath p]
// (settings.xml, version.info; the classes under p into Classes.txt), AppCompileLogParser <log> (its error lines, exit 1 if any).
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.sql.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.*;

public class Ddl2hbm {

    public static void main( String[] args ) throws Exception
    {
        String config = Files.readString( Paths.get( args[0] ) );
        Path src = Paths.get( tag( config, "dir" ), "src/main/java" );
        if ("meth2source".equals( args[1] ))
        {
            Path dir = Files.createDirectories( src.resolve( "ru/cft/platform/business" ) );
            try (Connection c = DriverManager.getConnection( tag( config, "url" ), tag( config, "user" ), new String( Base64.getDecoder().decode( tag( config, "psw" ) ) ) );
                    ResultSet rs = c.createStatement().executeQuery( "select ID, NAME from CLASSES" ))
            {
                while ( rs.next() )
                    Files.writeString( dir.resolve( rs.getString( 1 ) + ".java" ), "package ru.cft.platform.business;\n\n// " + rs.getString( 2 ) + "\npublic class " + rs.getString( 1 ) + " {\n}\n" );
            }
        }
        else if ("source2class".equals( args[1] ))
        {
            List<String> classes;
            try (Stream<Path> files = Files.walk( args.length > 3 ? src.resolve( args[3].replace( '.', '/' ) ) : src ))
            {
                classes = files.filter( f -> f.toString().endsWith( ".java" ) ).map( f -> src.relativize( f ).toString().replaceAll( "\\.java$", "" ).replace( '/', '.' ) ).sorted().collect( Collectors.toList() );
            }
            Files.write( Paths.get( "Classes.txt" ), classes );
            Files.writeString( src.resolve( "settings.xml" ), "<settings>\n    <schema>" + tag( config, "schema" ) + "</schema>\n</settings>\n" );
            Files.writeString( src.resolve( "version.info" ), "date=" + new SimpleDateFormat( "dd.MM.yy HH:mm:ss" ).format( new java.util.Date() ) + "\n" );
        }
        else if ("AppCompileLogParser".equals( args[1] ))
        {
            List<String> errors = Files.readAllLines( Paths.get( args[2] ), StandardCharsets.ISO_8859_1 ).stream().filter( l -> l.contains( "[ERROR]" ) || l.contains( "error:" ) ).collect( Collectors.toList() );
            errors.forEach( System.out::println );
            System.exit( errors.isEmpty() ? 0 : 1 );
        }
    }

    private static String tag( String xml, String name )
    {
        Matcher m = Pattern.compile( "<" + name + ">(.*?)</" + name + ">" ).matcher( xml );
        return m.find() ? m.group( 1 ) : "";
    }
}
