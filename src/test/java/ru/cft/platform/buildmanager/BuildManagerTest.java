package ru.cft.platform.buildmanager;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.*;
import java.sql.DriverManager;
import java.util.*;
import java.util.jar.*;
import java.util.stream.*;

import org.apache.commons.io.FileUtils;
import org.h2.tools.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

// java BuildManager в рабочей папке с файлами stubs/, как у пользователя; схема - H2 на localhost:9092
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildManagerTest {

    /**
     * VERSIONS is absolute because each child JVM runs in a different folder; MODE=Oracle makes H2
     * accept Oracle-style SQL.
     */
    static final String VERSIONS = new File( "stubs/versions.xml" ).getAbsolutePath(), URL = "jdbc:h2:tcp://localhost:9092/ibs;MODE=Oracle";
    /**
     * root holds the database files, repo/ and every test folder; work is shared by b_ to f_.
     */
    static Path root, work;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory( "bm" );
        // Databases are stored under root and created on first connection; the port serves both
        // this JVM and the child processes.
        Server.createTcpServer( "-tcpPort", "9092", "-ifNotExists", "-baseDir", root.toString() ).start();
        // Loads stubs/ibs.sql as user IBS, stopping at the first failing statement.
        RunScript.execute( URL, "IBS", "ibs", "stubs/ibs.sql", null, false );
        // Maven then resolves ibso artifacts afresh instead of reusing copies cached by earlier
        // runs.
        FileUtils.deleteDirectory( new File( System.getProperty( "user.home" ), ".m2/repository/ibso" ) ); // от прошлых запусков
        work = folder( "work" );
    }

    static Path folder( String name ) throws IOException
    {
        Path dir = Files.createDirectories( root.resolve( name ) );
        // Files.copy fails if the target exists, so each folder name can be used only once per
        // run.
        Files.copy( Paths.get( "stubs/IBS.properties" ), dir.resolve( "IBS.properties" ) );
        // REPO becomes root/repo, so Maven in the child deploys into and resolves from the
        // temporary repository.
        Files.writeString( dir.resolve( "GlobalSettings.xml" ), Files.readString( Paths.get( "stubs/GlobalSettings.xml" ) ).replace( "REPO", root + "/repo" ) );
        return dir;
    }

    static String run( Path dir, int exit, String... args ) throws Exception
    {
        File out = dir.resolve( "out.txt" ).toFile();
        Stream<String> java = Stream.of( "java", "-Dfile.encoding=UTF-8", "-cp", System.getProperty( "java.class.path" ), BuildManager.class.getName() );
        // The child gets this JVM's class path and the folder as working directory; stderr is
        // merged into out.txt, which each run overwrites.
        assertEquals( exit, new ProcessBuilder( Stream.concat( java, Stream.of( args ) ).toArray( String[]::new ) ).directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( out ).start().waitFor() );
        return Files.readString( out.toPath() );
    }

    static String app( Path dir, int exit, String... flags ) throws Exception
    {
        // app(work, 0, "-maven") runs: app -schema IBS -version <VERSIONS> -maven.
        return run( dir, exit, Stream.concat( Stream.of( "app", "-schema", "IBS", "-version", VERSIONS ), Stream.of( flags ) ).toArray( String[]::new ) );
    }

    static Path repo( String artifact, String ext )
    {
        // repo("metamodel-IBS", ".xml") is
        // root/repo/ibso/metamodel-IBS/1.0.0/metamodel-IBS-1.0.0.xml; every artifact is expected
        // at version 1.0.0.
        return root.resolve( "repo/ibso/" + artifact + "/1.0.0/" + artifact + "-1.0.0" + ext );
    }

    // классы ru/cft/platform/business/ и файлы установленного jar; его манифест
    static Manifest assertInJar( String... entries ) throws IOException
    {
        try (JarFile jar = new JarFile( repo( "business-application-IBS", ".jar" ).toFile() ))
        {
            // Stripping the package prefix lets "CLIENT.class" match
            // ru/cft/platform/business/CLIENT.class while names such as settings.xml keep their
            // full path; containsAll allows extra entries.
            assertTrue( jar.stream().map( e -> e.getName().replace( "ru/cft/platform/business/", "" ) ).collect( Collectors.toSet() ).containsAll( List.of( entries ) ) );
            return jar.getManifest();
        }
    }

    static void sql( String sql ) throws Exception
    {
        DriverManager.getConnection( URL, "IBS", "ibs" ).createStatement().execute( sql );
    }

    @Test
    public void a_bundle() throws Exception
    {
        Path dir = folder( "bundle" );
        run( dir, 0, "bundle", "-version", VERSIONS, "-dest", "libs" );
        String fragment = Files.readString( dir.resolve( "bundle/pom-fragment.xml" ) );
        // split returns one piece more than the number of separators, so 3 means exactly two
        // outputDirectory entries.
        assertEquals( 3, fragment.split( "<outputDirectory>libs</outputDirectory>" ).length ); // ddl2hbm, jar-repack; не -parent
        // The != requires jars to be named in the fragment and the .pom not: ddl2hbm-1.0.jar needs
        // contains true, stubs-parent-1.0.pom needs it false.
        for ( String file : List.of( "ddl2hbm-1.0.jar", "jar-repack-1.0.jar", "stubs-parent-1.0.pom" ) )
            assertTrue( file, Files.exists( dir.resolve( "bundle/" + file ) ) && fragment.contains( file ) != file.endsWith( "pom" ) );
        // A missing version file must end with exit code 1 and the usage text.
        assertTrue( run( dir, 1, "bundle", "-version", "missing.xml" ).contains( "Usage:" ) );
    }

    @Test
    public void b_app() throws Exception
    {
        Files.createDirectories( work.resolve( "app_after_compile" ) );
        // The script lists the build target into after.txt in the folder BuildManager runs in,
        // which the last assertion reads to show it ran once a jar existed.
        Files.writeString( work.resolve( "app_after_compile/1.sh" ), "ls BusinessApplication/target > after.txt" );
        assertFalse( app( work, 0 ).contains( Messages.getString( "Application.ErrorOccured" ) ) );
        assertInJar( "CLIENT.class", "ACCOUNT.class", "impl/BusinessApplicationFactoryImpl.class", "impl/BusinessApplicationFactoryActivator.class", "settings.xml", "version.info", "OSGI-INF/blueprint/blueprint.xml" );
        assertTrue( Files.readString( work.resolve( "app_compile.txt" ) ).contains( "Compiling 4 source files" ) );
        assertTrue( Files.readString( work.resolve( "after.txt" ) ).contains( ".jar" ) && work.resolve( "BusinessApplication/.project" ).toFile().exists() );
    }

    @Test
    public void c_appMavenUploadInterface() throws Exception
    {
        // A new CLASSES row that must reach the jar as DEPOSIT.class after regeneration.
        sql( "insert into CLASSES values ( 'DEPOSIT', 'Вклад' )" );
        FileUtils.writeStringToFile( work.resolve( "interface/form.xml" ).toFile(), "<form/>", "UTF-8" );
        app( work, 0, "-maven", "-uploadInterface" );
        assertInJar( "DEPOSIT.class", "interface/form.xml" );
        assertTrue( Files.readString( work.resolve( "app_compile.txt" ) ).contains( "maven-compiler-plugin" ) );
        // A fresh folder without an interface folder is expected to make -uploadInterface fail
        // with exit code 1 and the error message.
        assertTrue( app( folder( "noInterface" ), 1, "-maven", "-uploadInterface" ).contains( Messages.getString( "Application.ErrorOccured" ) ) );
    }

    @Test
    public void d_appView() throws Exception
    {
        String out = app( work, 0, "-pom", "platform-parent-pom-dbi", "-view", "-osgi" );
        assertTrue( out.contains( String.format( Messages.getString( "View.Start" ), "-app" ) ) && out.contains( Messages.getString( "View.Finish" ) ) );
        assertEquals( "1.0.0", assertInJar( "views/VW_CLIENTS.class", "views/VW_ACCOUNTS.class" ).getMainAttributes().getValue( "Bundle-Version" ) );
        assertEquals( List.of( "VW_ACCOUNTS Счета", "VW_CLIENTS Клиенты" ), Files.readAllLines( repo( "metamodel-IBS", ".xml" ) ) );
        // Nothing may listen on the cache port after the run, so the cache process must have been
        // stopped.
        assertThrows( IOException.class, () -> new Socket( "localhost", 65482 ) );
        Path dir = folder( "noSettings" );
        // Without IBS.properties the schema settings cannot be read, and the run must say so and
        // exit with 1.
        Files.delete( dir.resolve( "IBS.properties" ) );
        assertTrue( app( dir, 1, "-maven", "-pom", "platform-parent-pom-dbi", "-view" ).contains( Messages.getString( "Application.CanNotReadSchemaSettings" ) ) );
    }

    @Test
    public void e_optimize() throws Exception
    {
        String out = run( work, 0, "optimize", "-schema", "IBS", "-version", VERSIONS, "-update", "-pckpath", "ru.cft.platform.business.views" );
        assertTrue( out.contains( Messages.getString( "ApplicationOptimize.BusinessApplicationUpdated" ) ) && Files.exists( repo( "business-application-IBS", "-sources.jar" ) ) );
        // Changed types must be printed one per line right after the heading, in this order.
        assertTrue( out.contains( Messages.getString( "ApplicationOptimize.FollowingTypesChanged" ) + "\nru.cft.platform.business.views.VW_ACCOUNTS\nru.cft.platform.business.views.VW_CLIENTS\n" ) );
        Path dir = folder( "badRepo" ); // в репозиторий не установить
        // Replacing the repository path with /dev/null makes deploying impossible, so the run must
        // fail without reporting an update.
        Files.writeString( dir.resolve( "GlobalSettings.xml" ), Files.readString( dir.resolve( "GlobalSettings.xml" ) ).replace( root + "/repo", "/dev/null" ) );
        assertFalse( run( dir, 1, "optimize", "-schema", "IBS", "-version", VERSIONS, "-update" ).contains( Messages.getString( "ApplicationOptimize.BusinessApplicationUpdated" ) ) );
    }

    @Test
    public void f_optimizeChangedViews() throws Exception
    {
        String[] args = { "optimize", "-schema", "IBS", "-version", VERSIONS, "-pom", "platform-parent-pom-dbi", "-update" };
        // copyOf(args, 7) drops "-update", keeping the seven elements up to
        // platform-parent-pom-dbi; that run must report views as not updated.
        assertTrue( run( work, 0, Arrays.copyOf( args, 7 ) ).contains( Messages.getString( "View.NotUpdatedViews" ) ) );
        // Every CRITERIA name changes, but only VW_CLIENTS gets a DICT_CHANGES row, dated one
        // minute ahead of now.
        sql( "update CRITERIA set NAME = NAME || '!'" );
        sql( "insert into DICT_CHANGES values ( 'VW_CLIENTS', 'CRITERIA', CURRENT_TIMESTAMP + INTERVAL '1' MINUTE )" );
        run( work, 0, args );
        // Only VW_CLIENTS may be regenerated: its source gets the new name, while VW_ACCOUNTS
        // keeps the old one in both its source and the metamodel file.
        assertEquals( List.of( "VW_CLIENTS" ), Files.readAllLines( work.resolve( "updatedViews.txt" ) ) );
        Path views = work.resolve( "BusinessApplication/src/main/java/ru/cft/platform/business/views" );
        assertTrue( Files.readString( views.resolve( "VW_CLIENTS.java" ) ).contains( "Клиенты!" ) && !Files.readString( views.resolve( "VW_ACCOUNTS.java" ) ).contains( "!" ) );
        assertEquals( List.of( "VW_ACCOUNTS Счета", "VW_CLIENTS Клиенты!" ), Files.readAllLines( repo( "metamodel-IBS", ".xml" ) ) );
    }
}
