/*
 * Helpers that a build driver uses to run Maven, Ant, shell scripts and downloaded tool jars, and
 * to read and write UTF-8 files, properties files and simple XML tags. Tools named in a version
 * property list are fetched with Maven into lib/ and renamed so that java() can start them as
 * lib/<name>.jar. Failures inside exec and ant are not thrown but recorded in the static error
 * flag, which callers read after a sequence of steps. The metamodel cache process is kept in a
 * static field and must be started, then waited for on its port, then stopped, in that order.
 */
package ru.cft.platform.configuration.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import ru.cft.platform.buildmanager.Messages;

public class Utils {

    /**
     * DDL2HBM, JAR_REPACK, CORE_METAMODEL_CACHE_STARTER and COMPILER_RUNNER serve both as property
     * names in the version list and as the jar names lib/<name>.jar; BUSINESS_APP is only looked
     * up for its version.
     */
    public static final String BUSINESS_APP = "business-application", PLATFORM2MCA = "platform2mca", DDL2HBM = "ddl2hbm", JAR_REPACK = "jar-repack",
            CORE_METAMODEL_CACHE_STARTER = "core-metamodel-cache-starter", COMPILER_RUNNER = "compiler-runner";
    /**
     * Resolved against the current working folder: mvn passes it with -gs only if it exists, and
     * deploy reads its first <url> as the target repository, so deploying without it fails with
     * UncheckedIOException from read.
     */
    private static final String GLOBAL_SETTINGS = "GlobalSettings.xml";

    /**
     * Set by exec, ant and waitCoreMetaModelCacheStart and never reset in this class, so one
     * failed step leaves it true for the rest of the run.
     */
    public static boolean error = false; // признак неудачного запуска
    /**
     * Shared by the start, wait and stop methods; waiting before starting throws
     * NullPointerException as soon as the port refuses a connection.
     */
    private static Process cacheStarter;

    /**
     * Action that may throw IOException, so file code can be passed to io() as a lambda.
     */
    public interface IO<T> {

        T run() throws IOException;
    }

    // IOException как UncheckedIOException
    public static <T> T io( IO<T> action )
    {
        try
        {
            return action.run();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * The whole file as UTF-8; a missing file surfaces as UncheckedIOException.
     */
    public static String read( String file )
    {
        return io( () -> FileUtils.readFileToString( new File( file ), StandardCharsets.UTF_8 ) );
    }

    public static void write( String file, String text )
    {
        // Overwrites the file and, through FileUtils, creates missing parent folders; the lambda
        // returns file only because IO needs a value.
        io( () -> { FileUtils.writeStringToFile( new File( file ), text, StandardCharsets.UTF_8 ); return file; } );
    }

    private static PropertiesXML.Property getProperty( List<PropertiesXML.Property> list, String name )
    {
        // First property with that name, or null; name must not be null.
        return list.stream().filter( p -> name.equals( p.getName() ) ).findFirst().orElse( null );
    }

    public static String getVersionProp( List<PropertiesXML.Property> list, String name )
    {
        // No null check here: a name absent from the list throws NullPointerException, and
        // getArtifactIdProperty behaves the same.
        return getProperty( list, name ).getVersion();
    }

    public static String getArtifactIdProperty( List<PropertiesXML.Property> list, String name )
    {
        return getProperty( list, name ).getArtifactId();
    }

    public static void extractResources( String path, InputStream in ) throws IOException
    {
        // try (in) closes the caller's stream even if copying fails; missing parent folders of
        // path are created.
        try (in)
        {
            FileUtils.copyInputStreamToFile( in, new File( path ) );
        }
    }

    // файл из шаблона class-path, ${key} заменяются значениями
    public static void template( String resource, Map<String, String> values, String file )
    {
        // If the resource is not on the class path, getResourceAsStream gives null and the read
        // throws NullPointerException.
        String text = io( () -> new String( Utils.class.getClassLoader().getResourceAsStream( resource ).readAllBytes(), StandardCharsets.UTF_8 ) );
        // Plain text replacement: {schema=IBS} turns every "${schema}" into "IBS"; placeholders
        // with no entry stay as they are.
        for ( Map.Entry<String, String> e : values.entrySet() )
            text = text.replace( "${" + e.getKey() + "}", e.getValue() );
        write( file, text );
    }

    // mvn -B в папке dir, вывод в консоль или в конец log
    public static boolean mvn( String dir, String log, String... args )
    {
        // -B runs Maven in batch mode without prompts; with GlobalSettings.xml present and args
        // "package" the command is mvn -B -gs /abs/GlobalSettings.xml package.
        List<String> cmd = new ArrayList<>( List.of( "mvn", "-B" ) );
        // The settings path is made absolute because Maven runs in dir, not in the current folder.
        if (new File( GLOBAL_SETTINGS ).exists())
            cmd.addAll( List.of( "-gs", new File( GLOBAL_SETTINGS ).getAbsolutePath() ) );
        cmd.addAll( Arrays.asList( args ) );
        ProcessBuilder pb = new ProcessBuilder( cmd ).directory( new File( dir ) ).inheritIO();
        // inheritIO comes first; with a log, stdout is then appended to the file and stderr merged
        // into it, so earlier log contents are kept.
        if (log != null)
            pb.redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.appendTo( new File( log ) ) );
        return exec( pb );
    }

    private static boolean exec( ProcessBuilder pb )
    {
        // Blocks until the process ends; a non-zero exit, a start failure or an interrupt all fall
        // through to set error and return false.
        try
        {
            if (pb.start().waitFor() == 0)
                return true;
        }
        catch (IOException | InterruptedException e)
        {
            e.printStackTrace();
        }
        error = true;
        return false;
    }

    public static void mvnPackage( String dir, String... flags )
    {
        // The goal "package" comes first, then the flags; the result is dropped, so callers learn
        // of failure only from error.
        mvn( dir, null, Stream.concat( Stream.of( "package" ), Stream.of( flags ) ).toArray( String[]::new ) );
    }

    public static void mvnPackageLog( String dir, String log )
    {
        mvn( dir, log, "package" );
    }

    public static void mvnOSGIPackage( String dir )
    {
        mvn( dir, null, "package", "-Posgi" );
    }

    public static void mvnDeployJar( String dir, String jar )
    {
        // No extra flags and dir/pom.xml as the POM; the jar path is made absolute because Maven
        // runs in dir.
        mvnDeployJarWithPom( dir, new File( jar ).getAbsolutePath(), "", "pom.xml" );
    }

    public static void mvnDeployJarWithPom( String dir, String jar, String flags, String pomFile )
    {
        List<String> args = new ArrayList<>( List.of( "deploy:deploy-file", "-Dfile=" + jar, "-DpomFile=" + pomFile, "-Durl=" + readTags( GLOBAL_SETTINGS, "url" )[0] ) );
        // Flags split on runs of spaces after trimming: " -Dx=1  -Dy=2 " gives -Dx=1 and -Dy=2,
        // while "" gives a single empty string.
        args.addAll( Arrays.asList( flags.trim().split( " +" ) ) );
        // Removes that empty string, which Maven would otherwise receive as an argument.
        args.remove( "" );
        // Unlike the other mvn wrappers, a failed deploy throws, with the jar path appended to the
        // message; error is already set by exec.
        if (!mvn( dir, null, args.toArray( new String[0] ) ))
            throw new RuntimeException( Messages.getString( "Utils.CanNotDeploy" ) + jar );
    }

    // group:artifact:version[:type] в папку dir
    public static boolean download( String artifact, String dir )
    {
        // Runs in the current folder so that its GlobalSettings.xml is used; the output folder is
        // absolute for the same reason.
        return mvn( ".", null, "dependency:copy", "-Dartifact=" + artifact, "-DoutputDirectory=" + new File( dir ).getAbsolutePath() );
    }

    public static void changeRepoPom( String pom, String settings, String version )
    {
        // Rewrites pom in place, filling ${repository} with the first <url> of settings and
        // ${platform2mca} with version.
        write( pom, read( pom ).replace( "${repository}", readTags( settings, "url" )[0] ).replace( "${platform2mca}", version ) );
    }

    public static void downloadLibs( String artifactId, String schema, String version, String dir )
    {
        // The schema is part of the artifact id: business-application, IBS and 1.0.0 fetch
        // ibso:business-application-IBS:1.0.0.
        download( "ibso:" + artifactId + "-" + schema + ":" + version, dir );
        // Renames business-application-IBS-1.0.0.jar to business-application-1.0.0.jar; the move
        // runs even after a failed download and then throws UncheckedIOException.
        move( dir + "/" + artifactId + "-" + schema + "-" + version + ".jar", dir + "/" + artifactId + "-" + version + ".jar" );
    }

    public static void move( String from, String to )
    {
        io( () -> Files.move( new File( from ).toPath(), new File( to ).toPath(), StandardCopyOption.REPLACE_EXISTING ) );
    }

    // инструмент из файла версий в lib/<имя свойства>.jar
    private static boolean downloadTool( List<PropertiesXML.Property> versionMap, String name )
    {
        PropertiesXML.Property p = getProperty( versionMap, name );
        // A property missing from the list returns false without setting error, while a failed
        // download sets it through exec.
        if (p == null || !download( p.getGroupId() + ':' + p.getArtifactId() + ':' + p.getVersion(), "lib" ))
            return false;
        // Property ddl2hbm with artifactId ddl2hbm and version 1.0 leaves lib/ddl2hbm-1.0.jar,
        // renamed to lib/ddl2hbm.jar, the fixed name java() starts.
        move( "lib/" + p.getArtifactId() + "-" + p.getVersion() + ".jar", "lib/" + name + ".jar" );
        return true;
    }

    public static void downloadDdl2hbm( List<PropertiesXML.Property> versionMap )
    {
        // The result is dropped here and in the next two methods; only downloadJarRepack returns
        // it.
        downloadTool( versionMap, DDL2HBM );
    }

    public static void downloadCoreMetaModelCacheStarter( List<PropertiesXML.Property> versionMap )
    {
        downloadTool( versionMap, CORE_METAMODEL_CACHE_STARTER );
    }

    public static void downloadCompilerRunner( List<PropertiesXML.Property> versionMap )
    {
        downloadTool( versionMap, COMPILER_RUNNER );
    }

    public static boolean downloadJarRepack( List<PropertiesXML.Property> versionMap )
    {
        return downloadTool( versionMap, JAR_REPACK );
    }

    // java -jar lib/<tool>.jar args key=value...
    private static ProcessBuilder java( String tool, List<String> args, Map<String, String> params )
    {
        // Uses the running JVM's own java binary; lib/<tool>.jar is resolved against the child's
        // working folder, inherited from this process since no directory is set.
        List<String> cmd = new ArrayList<>( List.of( System.getProperty( "java.home" ) + "/bin/java", "-jar", "lib/" + tool + ".jar" ) );
        cmd.addAll( args );
        // Parameters follow the positional args as key=value, in the map's iteration order.
        params.forEach( ( k, v ) -> cmd.add( k + "=" + v ) );
        return new ProcessBuilder( cmd ).inheritIO();
    }

    public static void startDdl2hbm( String[] args )
    {
        exec( java( DDL2HBM, Arrays.asList( args ), Map.of() ) );
    }

    public static void startJarRepack( String jar )
    {
        exec( java( JAR_REPACK, List.of( jar ), Map.of() ) );
    }

    public static void startCompilerRunner( Map<String, String> schemaParams, Map<String, String> metamodelParams, String[] args )
    {
        ProcessBuilder pb = java( COMPILER_RUNNER, Arrays.asList( args ), schemaParams );
        // pb.command() is the builder's own list, so adding to it extends the command: metamodel
        // entry host=localhost becomes mm.host=localhost after the schema parameters.
        metamodelParams.forEach( ( k, v ) -> pb.command().add( "mm." + k + "=" + v ) );
        exec( pb );
    }

    public static void startCoreMetaModelCacheStarter( Map<String, String> params, List<PropertiesXML.Property> versionMap, String dir )
    {
        // Returns as soon as the process starts; its output goes to this console. The version
        // comes from the business-application property, so a missing property throws
        // NullPointerException before anything starts.
        cacheStarter = io( () -> java( CORE_METAMODEL_CACHE_STARTER, List.of( "-dir", dir, "version=" + getVersionProp( versionMap, BUSINESS_APP ) ), params ).start() );
    }

    public static void waitCoreMetaModelCacheStart( String dir )
    {
        // Retries localhost:65482 every 0.3 s (300 000 000 ns) with no time limit; the first
        // successful connect returns and closes the socket at once.
        while ( true )
            try (Socket socket = new Socket( "localhost", 65482 ))
            {
                return;
            }
            catch (IOException e)
            {
                // Once the process has exited the port will never open, so error is set and the
                // wait fails instead of looping forever.
                if (!cacheStarter.isAlive())
                {
                    error = true;
                    throw new RuntimeException( Messages.getString( "Utils.CacheStarterEnded" ) );
                }
                LockSupport.parkNanos( 300_000_000L );
            }
    }

    public static void stopCoreMetaModelCacheStarter( String dir )
    {
        // Kills the process and blocks until it has exited; does nothing if it was never started,
        // and the field keeps the dead process.
        if (cacheStarter != null)
            cacheStarter.destroyForcibly().onExit().join();
    }

    public static void callAnt( String dir, String schema, String xml )
    {
        callAnt( dir, schema, xml, null );
    }

    public static void callAnt( String dir, String schema, String xml, String log )
    {
        Properties props = new Properties();
        props.setProperty( "schema", schema );
        // Both become Ant user properties; basedir is absolute so the build works relative to dir
        // whatever the current folder.
        props.setProperty( "basedir", new File( dir ).getAbsolutePath() );
        ant( new File( dir, xml ), props, log );
    }

    // Ant в этой JVM, вывод в консоль или в log
    private static void ant( File xml, Properties props, String log )
    {
        Project project = new Project();
        DefaultLogger logger = new DefaultLogger();
        // A log file is truncated rather than appended to as in mvn, and flushes on each write;
        // without a log, output goes to System.out.
        PrintStream out = log == null ? System.out : io( () -> new PrintStream( new FileOutputStream( log ), true, "UTF-8" ) );
        logger.setMessageOutputLevel( Project.MSG_INFO );
        logger.setOutputPrintStream( out );
        logger.setErrorPrintStream( out );
        project.addBuildListener( logger );
        // init sets up Ant's built-in definitions and must precede configureProject; user
        // properties set before configuring take precedence over those in the build file.
        project.init();
        props.forEach( ( k, v ) -> project.setUserProperty( (String) k, (String) v ) );
        RuntimeException failure = null;
        try
        {
            ProjectHelper.configureProject( project, xml );
            project.executeTarget( project.getDefaultTarget() );
        }
        catch (RuntimeException e)
        {
            // Ant's BuildException is a RuntimeException, so a failed build is recorded in error
            // and not rethrown.
            error = true;
            failure = e;
        }
        project.fireBuildFinished( failure );
        // Only a stream opened for the log is closed; System.out stays open.
        if (log != null)
            out.close();
    }

    private static File[] files( String dir, String suffix )
    {
        // Only regular files whose name ends with suffix, with "" matching every file; a missing
        // folder gives an empty array.
        File[] files = new File( dir ).listFiles( f -> f.isFile() && f.getName().endsWith( suffix ) );
        files = files == null ? new File[0] : files;
        // Sorting by path runs scripts in name order, 1.sh before 2.sh.
        Arrays.sort( files );
        return files;
    }

    // каждый файл папки командой sh
    public static boolean userScripts( String dir )
    {
        File[] files = files( dir, "" );
        // Scripts run one after another in this process's working folder, not in dir; a failing
        // script sets error but the rest still run.
        for ( File f : files )
            exec( new ProcessBuilder( "sh", f.getPath() ).inheritIO() );
        // True whenever the folder held a file, whatever the scripts' outcome.
        return files.length > 0;
    }

    // каждый *.xml папки Ant-ом с файлом свойств props
    public static boolean userScripts( String dir, String props )
    {
        File[] files = files( dir, ".xml" );
        Properties properties = load( props );
        // Every build file gets the same properties and writes to the console.
        for ( File f : files )
            ant( f, properties, null );
        return files.length > 0;
    }

    // файл свойств, пустой если его нет
    public static Properties load( String file )
    {
        Properties props = new Properties();
        // Read as a UTF-8 string first, since Properties.load from a stream would decode
        // ISO-8859-1.
        if (new File( file ).exists())
            io( () -> { props.load( new StringReader( read( file ) ) ); return props; } );
        return props;
    }

    public static String getJarName( String dir )
    {
        // First jar other than a -sources.jar in listing order, which File.list does not fix; no
        // such jar gives ArrayIndexOutOfBoundsException, a missing folder NullPointerException.
        return dir + "/" + new File( dir ).list( ( d, n ) -> n.endsWith( ".jar" ) && !n.endsWith( "-sources.jar" ) )[0];
    }

    // entry рядом с архивом
    public static void unZipFile( String zip, String entry ) throws IOException
    {
        try (ZipFile file = new ZipFile( zip ))
        {
            // Zip x/a.zip with entry b/c.txt writes x/b/c.txt, creating x/b.
            extractResources( new File( zip ).getParent() + "/" + entry, file.getInputStream( file.getEntry( entry ) ) );
        }
    }

    public static String[] readTags( String file, String... names )
    {
        String text = read( file );
        String[] values = new String[names.length];
        for ( int i = 0; i < names.length; i++ )
        {
            // Non-greedy and without DOTALL, so each value is the first <name>...</name> within
            // one line: <port>1521</port> gives "1521"; a tag with attributes or a value spanning
            // lines is not found.
            Matcher m = Pattern.compile( "<" + names[i] + ">(.*?)</" + names[i] + ">" ).matcher( text );
            // A missing tag leaves null at its index rather than failing.
            values[i] = m.find() ? m.group( 1 ) : null;
        }
        return values;
    }

    public static String[] parseConfig( String config )
    {
        // Result indexes: 0 driver, 1 host, 2 port, 3 sid, 4 user, 5 psw, 6 url.
        return readTags( config, "driver", "host", "port", "sid", "user", "psw", "url" );
    }

    public static String decrypt( String psw )
    {
        // Base64 decoding to UTF-8 text; input that is not Base64 throws IllegalArgumentException.
        return new String( Base64.getDecoder().decode( psw ), StandardCharsets.UTF_8 );
    }

    public static String getDateVersion( String file )
    {
        // The "date" entry, or null if the file or the key is missing.
        return load( file ).getProperty( "date" );
    }
}
