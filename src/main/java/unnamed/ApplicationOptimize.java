/*
 * Rebuilds the business application from existing sources and, on request, redeploys it. `start`
 * loads version properties, sets up the config through `Script` and runs source2class, limited to
 * `pckpath` when given. It then generates view sources, packages with Maven into a log and parses
 * that log. With `update`, it deploys the jar from lib with its pom, deploys the metamodel and
 * prints Classes.txt. No exception is caught around the whole method, so failures outside the
 * deploy step reach the caller.
 */
package unnamed;

import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.commons.io.FileUtils;

import ru.cft.platform.buildmanager.Messages;
import ru.cft.platform.buildmanager.utils.ParameterList;
import ru.cft.platform.buildmanager.utils.Script;
import ru.cft.platform.configuration.utils.PropertiesXML;
import ru.cft.platform.configuration.utils.Utils;

public class ApplicationOptimize {

    private static final String  APP_DIR                  = "BusinessApplication";
    private static final String  BUS_APP_FULL_PATH        = APP_DIR + "/src/main/java";                  // папка для ксд
    /**
     * Starts as "PROD", but start overwrites it from versionMap before reading it. Because it is
     * static, all instances share the value.
     */
    private static String        VERSION                  = "PROD";

    /**
     * Separate pom and config file names, so config_app_optimize.xml is produced and checked on
     * its own, apart from config_app.xml.
     */
    private static final String  POM                      = "pom_app_optimize.xml";
    private static final String  CONFIG                   = "config_app_optimize.xml";
    private static final String  BUILD_PROPS              = "build.properties";                          // версии сборки

    private static final String  APP_BEFORE_COMPILE       = "app_before_compile";
    private static final String  APP_AFTER_COMPILE        = "app_after_compile";
    private static final String  APP_ANT                  = "app_ant";
    private static final String  LOG                      = "app_compile.txt";                           // лог сборки

    private static String        BUILD_XML                = "build.xml";                                 // скрипт сборки
    private static final String  SETTING_OLD_PATH         = '/' + "src/main/java/settings.xml";          // старое расположение файла settings.xml
    private static final String  VERSION_OLD_PATH         = '/' + "src/main/java/version.info";          // старое расположение файла version.info
    private static final String  SETTING_NEW_PATH         = '/' + "src/main/resources/settings.xml";     // новое расположение файла settings.xml
    private static final String  VERSION_NEW_PATH         = '/' + "src/main/resources/version.info";     // новое расположение файла version.info

    /**
     * Loaded from build.properties in start and read for the business application version, the
     * core download and the repository pom.
     */
    List<PropertiesXML.Property>               versionMap;
    @ParametersDelegate
    private ParameterList.PomParameters        pomParams                = new ParameterList.PomParameters();
    @ParametersDelegate
    private ParameterList.SchemaParameters     sParams                  = new ParameterList.SchemaParameters();
    @ParametersDelegate
    private ParameterList.VersionParameters    vParams                  = new ParameterList.VersionParameters();
    @ParametersDelegate
    private ParameterList.OptimizeParameters   optimizeParams           = new ParameterList.OptimizeParameters();

    /**
     * Holds the caller's parameter objects by reference, so the propsXml and pom values rewritten
     * in start are visible to the caller.
     */
    public ApplicationOptimize( ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams, ParameterList.OptimizeParameters optimizeParams, ParameterList.PomParameters pomParameters )
    {
        this.sParams = sParams;
        this.optimizeParams = optimizeParams;
        this.vParams = vParams;
        this.pomParams = pomParameters;
    }

    public void start()
    {
        Script script = new Script();
        PropertiesXML prop_xml = new PropertiesXML();
        try
        {
            // A failure here is thrown out of start; this class has no outer handler to turn it
            // into exit code 1.
            FileUtils.forceMkdir( new File( BUS_APP_FULL_PATH ) );
        }
        catch (IOException e1)
        {
            throw new RuntimeException( Messages.getString( "Application.CanNotCreateFolder" ) );
        }
        // проверяем/создаем либо копируем папку из пути
        String[] changedPoms = Script.extractPropsXml( vParams.propsXml, pomParams.pom );
        vParams.propsXml = changedPoms[0];
        pomParams.pom = changedPoms[1];
        versionMap = prop_xml.init( vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom, true );
        // This version feeds the view generator and the jar name deployed in update mode.
        VERSION = Utils.getVersionProp( versionMap, Utils.BUSINESS_APP );

        script.init( new String[] { sParams.schema, APP_DIR, POM, CONFIG, pomParams.pom } );
        final File conf = new File( CONFIG );
        if (!conf.exists())
        {
            script.configReplacer();
        }
        // всегда перетаскиваем новое ядро
        Utils.downloadDdl2hbm( versionMap );

        // A null or empty pckpath runs source2class with no package restriction; otherwise it is
        // passed as -pckpath.
        if (optimizeParams.pckpath != null && !optimizeParams.pckpath.isEmpty())
        {
            Utils.startDdl2hbm( new String[] { CONFIG, "source2class", "-pckpath", optimizeParams.pckpath } );
        }
        else
        {
            Utils.startDdl2hbm( new String[] { CONFIG, "source2class" } );
        }

        // noMeta is fixed to true and view sources are always generated, with VERSION passed in.
        final ViewSourceGenerator viewSourceGenerator = new ViewSourceGenerator( pomParams, sParams, vParams, script.getSchemaParameters(), versionMap, VERSION, CONFIG, true );
        viewSourceGenerator.generate();

        // Unlike the full build, pomVersionReplacer is called with argument 3.
        script.pomVersionReplacer( 3 );
        Utils.changeRepoPom( APP_DIR + "/pom.xml", "GlobalSettings.xml", Utils.getVersionProp( versionMap, Utils.PLATFORM2MCA ) );
        // команды в папке app_before_compile
        Utils.userScripts( APP_BEFORE_COMPILE );

        System.out.println( Messages.getString( "Application.Deploy" ) + APP_DIR );

        // There is no Ant step. Maven always packages and writes app_compile.txt, which is parsed
        // right after without the -p flag.
        Utils.mvnPackageLog( APP_DIR, LOG );
        Utils.startDdl2hbm( new String[] { CONFIG, "AppCompileLogParser", LOG } );

        if (optimizeParams.update)
        {
            try
            {
                // For schema S and version 1.0 this gives lib/business-application-S-1.0.jar, and
                // additionalFlags becomes " -Dsources=lib/business-application-S-1.0-sources.jar".
                String jarName = "lib/business-application-" + sParams.schema + "-" + VERSION + ".jar";
                String additionalFlags = " -Dsources=" + jarName.replace( ".jar", "-sources.jar" );
                String pomFile = new File( APP_DIR + "/unpack-tmp/META-INF/maven/ibso/business-application-" + sParams.schema + "/pom.xml" ).getAbsolutePath();
                Utils.mvnDeployJarWithPom( APP_DIR, jarName, additionalFlags, pomFile );
                viewSourceGenerator.deployMetamodel();
            }
            catch (Exception e)
            {
                // A failed deploy or metamodel upload prints the trace and exits with code 1.
                e.printStackTrace();
                System.out.println( Messages.getString( "Application.ErrorOccured" ) );
                System.exit( 1 );
            }
            System.out.println( Messages.getString( "ApplicationOptimize.BusinessApplicationUpdated" ) );

            // Classes.txt is optional. When present, each line is printed as a changed type. If it
            // cannot be opened or read, a RuntimeException is thrown.
            final File classes = new File( "Classes.txt" );
            if (classes.exists())
            {
                System.out.println( Messages.getString( "ApplicationOptimize.FollowingTypesChanged" ) );
                RandomAccessFile raf = null;
                String line = "";
                try
                {
                    raf = new RandomAccessFile( "Classes.txt", "r" );
                }
                catch (FileNotFoundException e)
                {
                    throw new RuntimeException( Messages.getString( "ApplicationOptimize.ClassesTxtNotFound" ) );
                }
                try
                {
                    while ((line = raf.readLine()) != null)
                    {
                        System.out.println( line );
                    }
                    raf.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    throw new RuntimeException( Messages.getString( "ApplicationOptimize.CanNotReadClassesTxt" ) );
                }
            }
        }
        else
            if (Utils.error)
            {
                // Utils.error is checked only when update is off; in update mode the deploy step's
                // exceptions decide the exit. The app_after_compile scripts below run in both
                // branches unless the process has exited.
                System.out.println( Messages.getString( "Application.ErrorOccured" ) );
                System.exit( 1 );
            }
        // команды в папке app_after_compile
        Utils.userScripts( APP_AFTER_COMPILE );
    }
}
