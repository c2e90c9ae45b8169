/*
 * Generates view sources for a DBI build, and only when the POM parameter equals
 * platform-parent-pom-dbi. With an application version given (optimize mode), it reads the build
 * time from version.info in the downloaded business-app jar, collects changed view ids from
 * DICT_CHANGES over JDBC and writes them to updatedViews.txt; without one, all views are compiled.
 * A metamodel is prepared and its path and the updated-view file are added to the shared
 * schemaParameters map. The metamodel cache starter is then launched, the compiler runner is run
 * against it, and the starter is stopped afterwards. deployMetamodel acts only after generate has
 * created a metamodel.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.cft.platform.buildmanager.Messages;
import ru.cft.platform.buildmanager.utils.ParameterList;
import ru.cft.platform.buildmanager.utils.Script;
import ru.cft.platform.configuration.utils.PropertiesXML;
import ru.cft.platform.configuration.utils.Utils;

public class ViewSourceGenerator
{

	private static final Logger LOGGER = LogManager.getLogger(ViewSourceGenerator.class);
	private static final String POM_DBI = "platform-parent-pom-dbi";
	private static final String VERSION_INFO = "version.info";
	private static final String LIB_FOLDER = "lib/";

	// Parameters variables
	/**
	 * Параметры необходимые для сборки POM через Maven
	 */
	private final ParameterList.PomParameters pomParams;

	/**
	 * Параметры полученные из application
	 */
	private final ParameterList.SchemaParameters sParams;

	/**
	 * Параметры полученные из версии генерируемой БД
	 */
	private final ParameterList.VersionParameters vParams;

	/**
	 * Список схем к которой производится деплоймент
	 */
	private final Map<String, String> schemaParameters;

	/**
	 * Список свойств, в которых находится версия приложения и БД в которую производится деплоймент
	 */
	private final List<PropertiesXML.Property> versionMap;

	/**
	 * Версия приложения для оптимизированной сборки
	 */
	private final String appVersion;

	/**
	 * Путь к файлу с системными переменными ОС
	 */
	private final String appConfig;

	/**
	 * Признак сборки без MetaModel
	 */
	private final Boolean noMeta;

	/**
	 * Set only in startCoreMetaModelCacheStarter, when optimizing or when noMeta is false; while
	 * null, deployMetamodel does nothing.
	 */
	MetaModel metaModel;
	/**
	 * Absolute path of updatedViews.txt, set only in optimize mode when changed views exist; the
	 * same value reaches both the cache starter and the compiler runner.
	 */
	Path updatedViewsPath = null;

	public ViewSourceGenerator(
			ParameterList.PomParameters pomParams
			, ParameterList.SchemaParameters sParams
			, ParameterList.VersionParameters versionParams
			, Map<String, String> schemaParameters
			, List<PropertiesXML.Property> versionMap
			, String appVersion
			, String appConfig
			, boolean noMeta)
	{
		this.pomParams = pomParams;
		this.sParams = sParams;
		this.vParams = versionParams;
		this.schemaParameters = schemaParameters;
		this.versionMap = versionMap;
		this.appVersion = appVersion;
		this.appConfig = appConfig;
		this.noMeta = noMeta;
	}

	public void generate()
	{
		if (!isDbi())
		{
			return;
		}
		LOGGER.info(String.format(Messages.getString("View.Start"), (isOptimizeMode() ? "-optimize" : "-app")));
		// A null or empty schema map ends the process with exit code 1, because the starter and
		// the compiler runner both receive this map.
		if (schemaParameters == null || schemaParameters.isEmpty())
		{
			LOGGER.error(Messages.getString("Application.CanNotReadSchemaSettings"));
			System.exit(1);
		}

		genViewSourceAndRefreshMetamodel();

		LOGGER.info(Messages.getString("View.Finish"));
	}

	public void deployMetamodel()
	{
		if (metaModel != null)
			MetaModel.deploy(metaModel.getMetaModelFilePath());
	}

	/**
	 * Признак проведения сборки в режиме оптимизации
	 */
	private boolean isOptimizeMode()
	{
		return appVersion != null;
	}

	private boolean isDbi()
	{
		return POM_DBI.equals(pomParams.pom);
	}

	private void genViewSourceAndRefreshMetamodel()
	{
		if (isOptimizeMode())
		{
			generateUpdatedViews();
			// In optimize mode a null path means no build time or no changed views, so the starter
			// and compiler are skipped entirely.
			if (updatedViewsPath == null) return;
		}
		final String currentDirectory = System.getProperty("user.dir");

		startCoreMetaModelCacheStarter(currentDirectory);

		// The finally block makes the stop call run whether waiting for the starter or compiling
		// throws.
		try
		{
			Utils.waitCoreMetaModelCacheStart(currentDirectory);
			compileViews();
		}
		finally
		{
			Utils.stopCoreMetaModelCacheStarter(currentDirectory);
		}
	}

	private void generateUpdatedViews()
	{
		if (!isOptimizeMode()) return;
		try
		{
			String dateVersion = getApplicationBuildTime();
			LOGGER.info(String.format(Messages.getString("View.ApplicationBuildTime"), dateVersion));
			if (dateVersion != null)
			{
				Set<String> updatedViews = new HashSet<>();

				String[] config = Utils.parseConfig(appConfig);
				// MDATE is compared with the build time parsed by the dd.mm.yy hh24:mi:ss mask, so
				// getDateVersion must return text in that form; the set drops duplicate OBJ_ID
				// values.
				try (PreparedStatement st = getOracleConnection(config).prepareStatement("select OBJ_ID from DICT_CHANGES where OBJ_TYPE = 'CRITERIA' and MDATE > to_date(?,'dd.mm.yy hh24:mi:ss')"))
				{
					st.setString(1, dateVersion);
					ResultSet rs = st.executeQuery();
					while (rs.next())
					{
						updatedViews.add(rs.getString("OBJ_ID"));
					}
				}
				if (updatedViews.isEmpty())
				{
					updatedViewsPath = null;
					LOGGER.info(Messages.getString("View.NotUpdatedViews"));
				}
				else
				{
					updatedViewsPath = Files.write(Paths.get("updatedViews.txt"), updatedViews).toAbsolutePath();
					LOGGER.info(String.format(Messages.getString("View.UpdatedViews"), updatedViewsPath));
				}
			}
		}
		catch (IOException | SQLException e)
		{
			LOGGER.error(String.format(Messages.getString("View.UpdatedViews.Error"), e.getMessage()));
			e.printStackTrace();
			System.exit(1);
		}
	}

	private void startCoreMetaModelCacheStarter(String currentDirectory)
	{
		// A metamodel is built whenever optimizing, even with noMeta set; the schema map is
		// changed here so the starter gets the metamodel path under metamodel and, if present, the
		// changed-view file under updatedViews.
		if (isOptimizeMode() || !noMeta)
		{
			metaModel = new MetaModel(sParams, vParams, pomParams);
			metaModel.createFolder();
			metaModel.runScripts();
			metaModel.changePom(versionMap);
			schemaParameters.put("metamodel", metaModel.getMetaModelFilePath());
			if (updatedViewsPath != null)
				schemaParameters.put("updatedViews", updatedViewsPath.toString());
		}
		if (isOptimizeMode())
		{
			// metaModel is non-null here, because the branch above always runs in optimize mode.
			metaModel.download(sParams.schema);
		}

		Utils.downloadCoreMetaModelCacheStarter(versionMap);
		Utils.startCoreMetaModelCacheStarter(schemaParameters, versionMap, currentDirectory + File.separator + "mm");
		if (metaModel != null)
			LOGGER.info(String.format(Messages.getString("View.DownloadMetaModel"), metaModel.getMetaModelFilePath()));
	}

	private void compileViews()
	{
		Utils.downloadCompilerRunner(versionMap);

		// The compiler's metamodel connection points at localhost with an empty user and password.
		Map<String, String> metamodelSchemaParameters = new HashMap<>();
		metamodelSchemaParameters.put("host", "localhost");
		metamodelSchemaParameters.put("port", "65482");
		metamodelSchemaParameters.put("user", "");
		metamodelSchemaParameters.put("psw", "");

		String javaPath = Script.getJavaPath(appConfig);
		// The list is built through Collectors.toList so that the optional -updatedViews pair can
		// be appended after the fixed flags.
		List<String> listArgs = Stream.of("-v", "-t", javaPath, "-b", "500").collect(Collectors.toList());
		if (updatedViewsPath != null)
		{
			listArgs.add("-updatedViews");
			listArgs.add(updatedViewsPath.toAbsolutePath().toString());
		}
		Utils.startCompilerRunner(schemaParameters, metamodelSchemaParameters, listArgs.toArray(new String[listArgs.size()]));
	}

	private String getApplicationBuildTime() throws IOException
	{
		if (!isOptimizeMode()) return null;

		// Downloads the business-app jar into lib, renames it to include the schema, extracts
		// version.info from it and moves lib/version.info to the working directory, where
		// getDateVersion reads it; REPLACE_EXISTING lets repeated runs overwrite earlier copies.
		Utils.downloadLibs(Utils.getArtifactIdProperty(versionMap, Utils.BUSINESS_APP), sParams.schema, appVersion, "lib");
		String artifactFileName = Utils.BUSINESS_APP + "-" + appVersion + ".jar";
		String artifactNameWithSchema = Utils.BUSINESS_APP + "-" + sParams.schema + "-" + appVersion + ".jar";
		Files.move(Paths.get(LIB_FOLDER + artifactFileName), Paths.get(LIB_FOLDER + artifactNameWithSchema), StandardCopyOption.REPLACE_EXISTING);
		String appName = LIB_FOLDER + artifactNameWithSchema;
		Utils.unZipFile(appName, VERSION_INFO);
		Files.move(Paths.get(LIB_FOLDER + VERSION_INFO), Paths.get(VERSION_INFO), StandardCopyOption.REPLACE_EXISTING);

		return Utils.getDateVersion(VERSION_INFO);
	}

	private Connection getOracleConnection(String[] config) throws SQLException
	{
		try
		{
			// If the driver class cannot be loaded or instantiated, the process exits with code 1.
			Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		// config[6] is a complete JDBC URL; when null or empty, the URL is built from entries 0 to
		// 3 as jdbc:oracle:<0>:@<1>:<2>:<3>, while entries 4 and 5 give the user and the encrypted
		// password.
		String url = config[6];
		if (url == null || url.isEmpty())
			url = String.format("jdbc:oracle:%s:@%s:%s:%s", config[0], config[1], config[2], config[3]);
		return DriverManager.getConnection(url, config[4], Utils.decrypt(config[5]));
	}
}
