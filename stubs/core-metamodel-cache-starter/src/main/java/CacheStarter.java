// Stand-in for the platform's core-metamodel-cache-starter: the CRITERIA views (when updatedViews is given, only those,
// merged into the file) into the file metamodel, a line "ID NAME" each, served on localhost:65482 until it is ended.
import java.io.PrintWriter;
import java.net.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;

public class CacheStarter {

    public static void main( String[] args ) throws Exception
    {
        Map<String, String> p = new HashMap<>();
        for ( String a : args )
            if (a.contains( "=" ))
                p.put( a.substring( 0, a.indexOf( '=' ) ), a.substring( a.indexOf( '=' ) + 1 ) );
        List<String> updated = p.containsKey( "updatedViews" ) ? Files.readAllLines( Paths.get( p.get( "updatedViews" ) ) ) : null;
        Path file = p.containsKey( "metamodel" ) ? Paths.get( p.get( "metamodel" ) ) : null;
        Map<String, String> views = new TreeMap<>();
        if (updated != null && file != null && Files.exists( file ))
            for ( String line : Files.readAllLines( file ) )
                views.put( line.split( " " )[0], line );
        try (Connection c = DriverManager.getConnection( p.get( "url" ), p.get( "user" ), new String( Base64.getDecoder().decode( p.get( "psw" ) ) ) );
                ResultSet rs = c.createStatement().executeQuery( "select ID, NAME from CRITERIA" ))
        {
            while ( rs.next() )
                if (updated == null || updated.contains( rs.getString( 1 ) ))
                    views.put( rs.getString( 1 ), rs.getString( 1 ) + " " + rs.getString( 2 ) );
        }
        if (file != null)
            Files.write( file, views.values() );
        try (ServerSocket server = new ServerSocket( 65482, 50, InetAddress.getLoopbackAddress() ))
        {
            while ( true )
                try (Socket s = server.accept(); PrintWriter out = new PrintWriter( s.getOutputStream() ))
                {
                    views.values().forEach( out::println );
                }
        }
    }
}
