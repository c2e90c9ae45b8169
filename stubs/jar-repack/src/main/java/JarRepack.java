// Stand-in for the platform's jar-repack: rewrites the jar with its entries in name order.
import java.io.*;
import java.util.*;
import java.util.zip.*;

public class JarRepack {

    public static void main( String[] args ) throws Exception
    {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile( args[0] ))
        {
            for ( ZipEntry e : Collections.list( zip.entries() ) )
                entries.put( e.getName(), zip.getInputStream( e ).readAllBytes() );
        }
        try (ZipOutputStream out = new ZipOutputStream( new FileOutputStream( new File( args[0] ) ) ))
        {
            for ( Map.Entry<String, byte[]> e : entries.entrySet() )
            {
                out.putNextEntry( new ZipEntry( e.getKey() ) );
                out.write( e.getValue() );
            }
        }
    }
}
