/*
 * Builds the business application in the BusinessApplication folder and deploys it as a jar. `run`
 * validates the version and schema parameters, then `start` runs the steps in a fixed order. It
 * loads version properties into `versionMap`, prepares the build scripts and config, and generates
 * and compiles sources. It then packages, repacks when needed and deploys the jar and metamodel,
 * and finally creates an Eclipse project. Later steps read `versionMap` and the state that
 * `script.init` sets up. Any exception from these steps prints a message and ends the process with
 * exit code 1.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

import ru.cft.platform.buildmanager.Messages;
import ru.cft.platform.buildmanager.utils.ParameterList;
import ru.cft.platform.buildmanager.utils.Script;
import ru.cft.platform.configuration.utils.PropertiesXML;
import ru.cft.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Сборка бизнес-приложения и установка конфигурационных параметров для запуска СП.")
public class Application implements BMCommand {

    /**
     * TYPE is both the working folder name and the type argument given to Script.init. The path
     * constants below that begin with '/' are appended to it, so TYPE + SETTING_OLD_PATH gives
     * BusinessApplication/src/main/java/settings.xml.
     */
    private static final String  TYPE                      = "BusinessApplication";
    private static final String  BUS_APP_FULL_PATH         = TYPE + "/src/main/java";                      // папка для ксд
    private static final String  POM                       = "pom_app.xml";
    private static final String  CONFIG                    = "config_app.xml";
    private static String        BUILD_XML                 = "build.xml";                                  // скрипт сборки
    private static String        DOWNLOAD_JAR_XML          = "download_jar.xml";
    private static String        UPLOAD_INTERFACE_XML      = "build_upload.xml";
    private static final String  BLUEPRINT                 = "blueprint.xml";                              // для создания тега OSGI-INF
    private static final String  BAFACTORYIMPL             = "BusinessApplicationFactoryImpl.java";
    private static final String  BAFACTORYACTIVATOR        = "BusinessApplicationFactoryActivator.java";
    private static final String  BUILD_PROPS               = "build.properties";                           // версии сборки
    private static final String  LOG                       = "app_compile.txt";                            // лог сборки
    private static final String  SETTING_OLD_PATH          = '/' + "src/main/java/settings.xml";           // старое расположение файла settings.xml
    private static final String  VERSION_OLD_PATH          = '/' + "src/main/java/version.info";           // старое расположение файла version.info
    private static final String  SETTING_NEW_PATH          = '/' + "src/main/resources/settings.xml";      // новое расположение файла settings.xml
    private static final String  VERSION_NEW_PATH          = '/' + "src/main/resources/version.info";      // новое расположение файла version.info
    private static final String  BLUEPRINT_PATH            = "/target/classes/OSGI-INF/blueprint/";        // путь к файлу blueprint.xml
    private static final String  BAFACTORY_PATH            = "/src/main/java/ru/cft/platform/business/impl/";
    private static final String  APP_BEFORE_COMPILE        = "app_before_compile";
    private static final String  APP_AFTER_COMPILE         = "app_after_compile";
    private static final String  APP_ANT                   = "app_ant";

    /**
     * Filled by start from build.properties; the core download, repository pom update and jar
     * repack steps read their versions from it.
     */
    List<PropertiesXML.Property>               versionMap;
    @ParametersDelegate
    private ParameterList.PomParameters        pomParams                 = new ParameterList.PomParameters();
    @ParametersDelegate
    private ParameterList.SchemaParameters     sParams                   = new ParameterList.SchemaParameters();
    @ParametersDelegate
    private ParameterList.VersionParameters    vParams                   = new ParameterList.VersionParameters();
    @ParametersDelegate
    private ParameterList.ApplicationParameters appParams                = new ParameterList.ApplicationParameters();
    @ParametersDelegate
    private ParameterList.MainfestParameters   manifestParams            = new ParameterList.MainfestParameters();

    /**
     * No-argument constructor so JCommander can fill the delegate parameter groups from the
     * command line.
     */
    public Application()
    {

    }

    /**
     * Replaces all five delegate groups with the caller's objects by reference, so the propsXml
     * and pom values that start rewrites are seen by the caller too.
     */
    public Application( ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams, ParameterList.ApplicationParameters appParams, ParameterList.MainfestParameters manifestParams, ParameterList.PomParameters pomParams )
    {
        this.sParams = sParams;
        this.appParams = appParams;
        this.manifestParams = manifestParams;
        this.vParams = vParams;
        this.pomParams = pomParams;
    }

    @Override
    public void run()
    {
        // Both groups are checked before start creates any folder or file.
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }

    private void start()
    {
        try
        {
            Script script = new Script();
            PropertiesXML prop_xml = new PropertiesXML();

            try
            {
                System.out.println( Messages.getString( "Application.CreatingFolder" ) + BUS_APP_FULL_PATH );
                // forceMkdir also creates missing parent folders and does nothing if the folder
                // exists. A failure becomes a RuntimeException that the outer catch turns into
                // exit code 1.
                FileUtils.forceMkdir( new File( BUS_APP_FULL_PATH ) );
            }
            catch (IOException e1)
            {
                throw new RuntimeException( Messages.getString( "Application.CanNotCreateFolder" ) );
            }

            // проверяем/создаем либо копируем папку из пути
            String[] changedPoms = Script.extractPropsXml( vParams.propsXml, pomParams.pom );
            // extractPropsXml may return changed values. They are written back before the first
            // init call so that every later step uses them.
            vParams.propsXml = changedPoms[0];
            pomParams.pom = changedPoms[1];
            // Must come before downloadDdl2hbm, changeRepoPom and downloadJarRepack, which all
            // read versionMap.
            versionMap = prop_xml.init( vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom, true );

            // download_jar.xml
            if (!appParams.mavenMode)
            {
                // Outside Maven mode, download_jar.xml is written into BusinessApplication and run
                // with Ant from the working folder to fetch the jars the build needs.
                prop_xml.init( vParams.propsXml, TYPE + '/' + DOWNLOAD_JAR_XML, sParams.schema, pomParams.pom, true );

                // загрузка jar-ов
                Utils.callAnt( "./", sParams.schema, TYPE + '/' + DOWNLOAD_JAR_XML );
            }

            // build_upload.xml is extracted from the classpath only when no local copy exists, so
            // a local copy is used as is. If the Ant run sets Utils.error, the process exits with
            // code 1 before any build step.
            if (appParams.uploadInterface)
            {
                final File props = new File( UPLOAD_INTERFACE_XML );
                if (!props.exists())
                    Utils.extractResources( UPLOAD_INTERFACE_XML, Thread.currentThread().getContextClassLoader().getResourceAsStream( UPLOAD_INTERFACE_XML ) );
                Utils.callAnt( "./", sParams.schema, UPLOAD_INTERFACE_XML );
                if (Utils.error)
                {
                    System.out.println( Messages.getString( "Application.ErrorOccured" ) );
                    System.exit( 1 );
                }
            }
            // An existing BusinessApplication/build.xml is kept; it is generated only when
            // missing.
            final File build_xml = new File( TYPE + '/' + BUILD_XML );
            if (!build_xml.exists())
                prop_xml.init( vParams.propsXml, TYPE + '/' + BUILD_XML, sParams.schema, pomParams.pom, true );
            // config_app
            script.init( new String[] { sParams.schema, TYPE, POM, CONFIG, pomParams.pom } );
            // script.init has to run before configReplacer, getSchemaParameters,
            // pomVersionReplacer and manifestVersionReplacer. config_app.xml is regenerated only
            // when it is absent.
            final File conf = new File( CONFIG );
            if (!conf.exists())
                script.configReplacer();

            // всегда перетаскиваем новое ядро
            Utils.downloadDdl2hbm( versionMap );

            // The meth2source generation is skipped with noGen, while source2class below always
            // runs.
            if (!appParams.noGen)
            {
                // генератор
                Utils.startDdl2hbm( new String[] { CONFIG, "meth2source" } );
            }

            Utils.startDdl2hbm( new String[] { CONFIG, "source2class" } );

            // генерация исходников представлений
            final ViewSourceGenerator viewSourceGenerator = new ViewSourceGenerator( pomParams, sParams, vParams, script.getSchemaParameters(), versionMap, null, CONFIG, appParams.noMeta );
            // The generator is built even when VIEW is off, because deployMetamodel is called on
            // it after the jar is deployed.
            if (appParams.VIEW)
                viewSourceGenerator.generate();

            // редактирование версий загруженных библиотек в pom.xml
            script.pomVersionReplacer();

            // Repository settings in BusinessApplication/pom.xml are changed using the
            // PLATFORM2MCA version from versionMap.
            Utils.changeRepoPom( TYPE + "/pom.xml", "GlobalSettings.xml", Utils.getVersionProp( versionMap, Utils.PLATFORM2MCA ) );

            // команды в папке app_before_compile
            Utils.userScripts( APP_BEFORE_COMPILE );

            // The destination files are deleted first because FileUtils.moveFile throws when the
            // destination already exists. An IOException here only prints a message and trace, and
            // the build continues.
            try
            {
                // перемещаем файл settings.xml и version.info в папку src/main/resources папки BusinessApplication
                System.out.println( new StringBuilder().append( Messages.getString( "Application.Movement" ) ).append( TYPE ).append( SETTING_OLD_PATH ).append( Messages.getString( "Application.And" ) ).append( TYPE ).append( VERSION_OLD_PATH ).append( Messages.getString( "Application.In" ) )
                        .append( TYPE ).append( SETTING_NEW_PATH ).append( Messages.getString( "Application.And" ) ).append( TYPE ).append( VERSION_NEW_PATH ).toString() );
                // файлы прошлой сборки заменяются
                FileUtils.deleteQuietly( new File( TYPE + SETTING_NEW_PATH ) );
                FileUtils.deleteQuietly( new File( TYPE + VERSION_NEW_PATH ) );
                FileUtils.moveFile( new File( TYPE + SETTING_OLD_PATH ), new File( TYPE + SETTING_NEW_PATH ) );
                FileUtils.moveFile( new File( TYPE + VERSION_OLD_PATH ), new File( TYPE + VERSION_NEW_PATH ) );
                // создаем папку ru/cft/platform/business/impl в src/main/java папки BusinessApplication
                FileUtils.forceMkdir( new File( TYPE + BAFACTORY_PATH ) );
                // помещаем в него файл BusinessApplicationFactoryImpl.java с классом из ресурсов
                Utils.extractResources( TYPE + BAFACTORY_PATH + BAFACTORYIMPL, Thread.currentThread().getContextClassLoader().getResourceAsStream( BAFACTORYIMPL ) );
                // помещаем в него файл BusinessApplicationFactoryActivator.java с классом из ресурсов
                Utils.extractResources( TYPE + BAFACTORY_PATH + BAFACTORYACTIVATOR, Thread.currentThread().getContextClassLoader().getResourceAsStream( BAFACTORYACTIVATOR ) );
            }
            catch (IOException e)
            {
                System.out.println( Messages.getString( "Application.CanNotMoveSettingsXml" ) );
                e.printStackTrace();
            }

            // скрипт сборки
            if (!appParams.mavenMode && !Utils.userScripts( APP_ANT, BUILD_PROPS ))
                Utils.callAnt( TYPE, sParams.schema, BUILD_XML, LOG );

            // Runs after the Ant build step, which is skipped in Maven mode or when an app_ant
            // user script handles the build. blueprint.xml is copied from the classpath into
            // target/classes/OSGI-INF/blueprint; a failure is printed and the build goes on.
            try
            {
                // создаем путь к файлу blueprint.xml в папке BusinessApplication
                FileUtils.forceMkdir( new File( TYPE + BLUEPRINT_PATH ) );

                // помещаем в него файл blueprint.xml из ресурсов
                Utils.extractResources( TYPE + BLUEPRINT_PATH + BLUEPRINT, Thread.currentThread().getContextClassLoader().getResourceAsStream( BLUEPRINT ) );
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }

            // The manifest version is set before packaging so the packaged jar carries it.
            script.manifestVersionReplacer();

            // Packaging takes one of three routes. With osgiManifest it uses OSGi packaging.
            // Otherwise Maven mode uses mvnPackageLog, which writes app_compile.txt. Otherwise
            // mvnPackage passes -Dmaven.main.skip, so Maven skips main compilation and packages
            // what Ant compiled.
            System.out.println( Messages.getString( "Application.Deploy" ) + TYPE );

            // mvn package
            if (manifestParams.osgiManifest)
                Utils.mvnOSGIPackage( TYPE );
            else
                if (appParams.mavenMode)
                    Utils.mvnPackageLog( TYPE, LOG );
                else
                    Utils.mvnPackage( TYPE, "-Dmaven.main.skip" );

            // The compile log is parsed with the -p flag only after packaging has finished.
            Utils.startDdl2hbm( new String[] { CONFIG, "AppCompileLogParser", LOG, "-p" } );

            // The jar name is read from the target folder produced by packaging. The jar is
            // repacked only when downloadJarRepack returns true, and is deployed in both cases.
            String jarName = Utils.getJarName( TYPE + "/target" );

            if (Utils.downloadJarRepack( versionMap ))
                Utils.startJarRepack( jarName );
            Utils.mvnDeployJar( TYPE, jarName );

            // Uses the generator built earlier, even when its generate step was skipped.
            viewSourceGenerator.deployMetamodel();

            // команды в папке app_after_compile
            Utils.userScripts( APP_AFTER_COMPILE );

            // создание проекта в Eclipse
            if (!"platform-parent-pom-dbi".equals( pomParams.pom ))
            {
                // Runs for every pom except platform-parent-pom-dbi and shares this command's
                // schema, version and pom parameter objects.
                Eclipse e = new Eclipse( sParams, vParams, pomParams );
                e.run();
            }
        }
        catch (Exception e)
        {
            // Any exception from any step ends here with a message, a stack trace and exit code 1,
            // so no later step runs.
            System.out.println( Messages.getString( "Application.ErrorOccured" ) + "\n" );
            e.printStackTrace();
            System.exit( 1 );
        }
    }
}
