// Stand-in for the platform's compiler-runner: a class per view served at mm.host:mm.port (only -updatedViews, when given)
// in BusinessApplication/src/main/java/ru/cft/platform/business/views/.
import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.util.*;

public class CompilerRunner {

    public static void main( String[] args ) throws Exception
    {
        Map<String, String> p = new HashMap<>();
        List<String> updated = null;
        for ( int i = 0; i < args.length; i++ )
            if ("-updatedViews".equals( args[i] ))
                updated = Files.readAllLines( Paths.get( args[++i] ) );
            else if (args[i].contains( "=" ))
                p.put( args[i].substring( 0, args[i].indexOf( '=' ) ), args[i].substring( args[i].indexOf( '=' ) + 1 ) );
        Path dir = Files.createDirectories( Paths.get( "BusinessApplication/src/main/java/ru/cft/platform/business/views" ) );
        try (Socket s = new Socket( p.get( "mm.host" ), Integer.parseInt( p.get( "mm.port" ) ) );
                BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) ))
        {
            for ( String line; (line = in.readLine()) != null; )
            {
                String[] view = line.split( " ", 2 );
                if (updated == null || updated.contains( view[0] ))
                    Files.writeString( dir.resolve( view[0] + ".java" ), "package ru.cft.platform.business.views;\n\npublic class " + view[0] + " {\n\n    public static final String NAME = \"" + view[1] + "\";\n}\n" );
            }
        }
    }
}
