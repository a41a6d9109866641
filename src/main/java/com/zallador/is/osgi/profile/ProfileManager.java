/*
 * Sets up, removes or extends an OSGi profile for one server instance under the IntegrationServer
 * directory, with the action chosen by the sixth command-line argument. Setup creates the profile
 * through OSGiProfilesFactory and applies product, service, port and server properties. It then
 * installs the main features, writes the CPLM file and a generated custom_wrapper.conf, registers
 * the instance, adds Windows Start Menu shortcuts and, if asked, registers a Windows service.
 * Cleanup unregisters the instance and removes the shortcuts. The feature actions read per-feature
 * .properties files and install or uninstall the named features with repositories gathered for
 * their products. Every action calls initProfile before any step that uses the profile field it
 * sets.
 */
package com.zallador.is.osgi.profile;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.install.osgi.profiles.IOSGiPortsEnv;
import com.zallador.install.osgi.profiles.IOSGiProfile;
import com.zallador.install.osgi.profiles.IOSGiProperties;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.ITanukiWrapper;
import com.zallador.install.osgi.profiles.OSGiConfigIniProp;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IStartMenuHelper;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerAccessIntrospection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Holds the parsed command-line settings for one instance and the profile built from them; main
 * creates one object per run and drives one of the four actions with it, or none when the action
 * name is unknown.
 */
@SuppressWarnings({ "unused" })
public class ProfileManager {

	// Version strings: both are passed to calculateServiceID, and PRETTY_VER_VAL is also built
	// into the display name and description below.
	protected static String VER_VAL = "1011";
	protected static String PRETTY_VER_VAL = "10.11";
	protected static String PRODUCT_NAME_PREFIX = "IS";
	protected static String SHORT_PRODUCT_NAME = "PIECore";
	protected static String SHORT_PRODUCT_NAME_IS = "integrationServer";
	// Default service name, returned by getServiceName.
	protected static String SERVICE_NAME_VAL = "sagis";
	protected static String SERVICE_INDEX_NAME_FORMAT = "%s%s";
	// MessageFormat pattern: getServiceDisplayName puts the instance name in {0}, so instance dev1
	// gives a name ending in "10.11 (dev1)".
	protected static String SERVICE_DISP_NAME_VAL = "Software AG Integration Server "+ PRETTY_VER_VAL +" ({0})";
	protected static String SERVICE_DISP_INDEX_NAME_FORMAT = "%s (%s)";
	// Default description; the static initializer replaces it with the localized text before any
	// instance reads it.
	protected static String SERVICE_DESCR_VAL = "Software AG webMethods Integration Server " + PRETTY_VER_VAL;
	// Each relative path starts with the separator so it can be appended straight to a directory
	// string, as createStartMenu does for the profile folder and the install dir.
	private static final String START_EXECUTABLE_RELATIVE_PATH = File.separator+ "bin"+ File.separator+ "startup.bat";
	private static final String STOP_EXECUTABLE_RELATIVE_PATH = File.separator+ "bin"+ File.separator+ "shutdown.bat";
	private static final String CONSOLE_EXECUTABLE_RELATIVE_PATH = File.separator+ "bin"+ File.separator+ "console.bat";
	private static final String ICON_RELATIVE_PATH = File.separator+ "bin" + File.separator+ "server.ico";
	private static int ICON_ID = 0;

	private static final String INTEGRATION_SERVER_NAME = "IntegrationServer";
	// Bundle that supplies the Start Menu folder and shortcut names and the localized service
	// description.
	private static final String INTEGRATION_SERVER_MESSAGE_BUNDLE = "com.wm.integrationServer.core.IntegrationServerMessages";

	protected static final String CONFIG_PLATFORM_MANAGER = "PlatformManager";
  	// Classpath resource that copyInstanceCPLM copies into the PlatformManager config folder under
  	// the name cplm.xml.
  	protected static final String CPLM_FILE_NAME = "is_cplm.xml";

  	public static final String PROP_FEATURE_VERSION = "version";
  	// Keys read from each feature .properties file by updateProdAndFeatureSet; profiletype counts
  	// by its presence only, not its value.
  	public static final String PROP_PRODUCT_NAME = "productName";
  	public static final String PROP_FEATURE_ID = "featureId";
  	public static final String PROP_PROFILE_TYPE = "profiletype";

  	static {
  		// Runs once at class load, so SERVICE_DESCR_VAL already holds the localized text when
  		// setServiceProperties and createStartMenu read it. The localized text is joined directly
  		// to the version with no separator, and a missing bundle makes getBundle throw
  		// MissingResourceException, failing class loading.
  		DebugLog.setDebugToOut(true);
  		// Replace the default service description with the localized one
  		ResourceBundle bundle = ResourceBundle.getBundle(INTEGRATION_SERVER_MESSAGE_BUNDLE);
  		String desc = DistManUtils.msg(bundle, "integrationServer.core.profile.description");
  		SERVICE_DESCR_VAL = desc + PRETTY_VER_VAL;
  	}

  	protected ResourceBundle pmr;

	// Filled lazily and cached by getProductName.
	private String productName;
	private String instanceName;
	private String profileName;
	private String platformInstallDir;
	private String profileDebug;
	private String jmxPort;
	private String primaryPort;
	// Raw feature argument of the form action:parameters, parsed on each use by
	// getOsgiFeatureAction and getOsgiFeatureParameters.
	private final String osgiFeatureArgs;
	private InstallerAccessIntrospection installerAccess;
	private ResourceBundle resourceBundle = ResourceBundle.getBundle(INTEGRATION_SERVER_MESSAGE_BUNDLE);
	// Absolute instance home, which honors the instances.dir override; used for the wrapper
	// working dir, library paths and server properties.
	private String instanceHomeDir;
	// Set by initProfile and null until then, so every action must call initProfile before any
	// step that dereferences it.
	protected IOSGiProfile profile;

	// Fixed layout under the platform install dir: IntegrationServer, then its instances and
	// features folders, then instances/<instanceName>; these helpers do not consult instances.dir.
	private File getIntegrationServerDir() {
		return new File(this.platformInstallDir, INTEGRATION_SERVER_NAME);
	}

	private File getIntegrationServerInstancesDir() {
		return new File(getIntegrationServerDir(), "instances");
	}

	private File getIntegrationServerFeaturesDir() {
		return new File(getIntegrationServerDir(), "features");
	}

	private File getIntegrationServerCurInstanceDir() {
		return new File(getIntegrationServerInstancesDir(), this.instanceName);
	}

	// Reads positional arguments 0 to 3, 6 and 7, so the caller must pass at least 8 (main checks
	// for exactly 8); index 5 holds the action, which main reads itself. Each value is trimmed so
	// surrounding blanks do not end up in ports or paths.
	public ProfileManager(String[] args) {
		this.instanceName = args[0].trim();
		this.platformInstallDir = args[1].trim();
		this.jmxPort = args[2].trim();
		this.profileDebug = args[3].trim();
		this.primaryPort = args[6].trim();
		this.osgiFeatureArgs = args[7].trim();

		// When the instances.dir system property is set and not blank it replaces the default
		// instances folder; both the log location and the instance home derive from this choice.
		String instancesDirProp = System.getProperty("instances.dir");
		File instanceDir = null;
		if (instancesDirProp == null || instancesDirProp.trim().length() <= 0) {
			instanceDir = getIntegrationServerInstancesDir();
		} else {
			instanceDir = new File(instancesDirProp);
		}

		File logsDir = new File(instanceDir, "logs");
		// The logs folder is created up front so DebugLog can open
		// <instances>/logs/<instance>.log; for example, instance dev1 writes dev1.log.
		logsDir.mkdirs();
		DebugLog.setDebugLogFile(new File(logsDir, this.instanceName + ".log"));

		// Only the text true, in any case, raises the DebugLog level to 16, the level logDebug
		// writes at.
		if (this.profileDebug.equalsIgnoreCase("true")) {
			DebugLog.setDebugLevel(16);
		}

		instanceDir = new File(instanceDir, this.instanceName);
		this.instanceHomeDir = instanceDir.getAbsolutePath();
		// Profile name is IS_ plus the instance, e.g. IS_dev1; createStartMenu builds the same IS_
		// prefix into the shortcut paths.
		this.profileName = (PRODUCT_NAME_PREFIX + '_' + this.instanceName);
		this.installerAccess = new InstallerAccessIntrospection(
				new File(this.platformInstallDir), true);
  }

	// Decides the product name once and caches it: when findLocalProducts returns a non-null
	// result for integrationServer that name is used, otherwise PIECore. Registration,
	// unregistration and repository lookup all read this value, so they agree within a run.
	private String getProductName() {
		if (this.productName == null) {
			if ((InstallerUtils.findLocalProducts(
					this.installerAccess,
					SHORT_PRODUCT_NAME_IS,
					false,
					true) != null)) {
				this.productName = SHORT_PRODUCT_NAME_IS;
			} else {
				this.productName = SHORT_PRODUCT_NAME;
			}
		}
		return this.productName;
	}

	protected void logArgs() {
		logInfo("Platform Installation directory : " + this.platformInstallDir);
		logInfo("Instance name : " + this.instanceName);
		logInfo("Profile Debug : " + this.profileDebug);
		logInfo("JMX Port : " + this.jmxPort);
	}

	// Order matters: init builds and stores the profile before registerProfileInstance records it,
	// and registerAsService uses the profile that init set. Shortcuts are only attempted on
	// Windows, and createStartMenu checks further conditions itself.
	public void setupProfile() throws Exception {
		logInfo("setup.profile");
		init();

		registerProfileInstance();

		if (DistManUtils.isAnyWindows()) {
			createStartMenu();
		}

		registerAsService();
	}

	// initProfile must precede createProfile and updateTanukiLicensePath, since both dereference
	// profile.
	private void init() throws Exception {
		logArgs();
		initProfile();
		createProfile();
		updateTanukiLicensePath();
  }

	  // Lighter setup for the feature actions: it only obtains the profile by name and does not
	  // create or reconfigure it.
	  private void initFeature() throws Exception {
		  logInfo("Platform Installation directory : " + this.platformInstallDir);
		  logInfo("Instance name : " + this.instanceName);
		  logInfo("Profile Debug : " + this.profileDebug);
		  initProfile();
	  }

	// Unregisters before touching shortcuts; if unregistration fails the thrown exception ends the
	// method and the shortcuts stay in place.
	public void cleanupProfile() throws Exception {
		logInfo("cleanupProfile");
		initProfile();
		unregisterProfileInstance();

		if (DistManUtils.isAnyWindows()) {
			removeStartMenu();
		}
	}

	// Builds three shortcut groups, admin, start and stop; each is a top folder named from the
	// bundle, a subfolder inside it, and the shortcut inside that subfolder. Every folder and
	// shortcut is checked before creation, so a rerun only adds what is missing. The numeric first
	// argument 23 is passed unchanged to every helper call.
	protected void createStartMenu() throws Exception {
		logInfo("Creating instance Start Menu for " + this.instanceName);
		if (!isValidInstaller()) {
			return;
		}
		String description = SERVICE_DESCR_VAL;
		IStartMenuHelper ism = installerAccess.createStartMenuHelper();
		String startMenuFolder = installerAccess.getStartMenuFolder();
		String rootinstallDir = installerAccess.getInstallDir();
		// Built with literal backslashes, matching the Windows-only use that isValidInstaller
		// enforces.
		String instanceInstallDir = rootinstallDir + "\\profiles\\IS_"
				+ this.instanceName;
		String executableAbsolutePath = "http://localhost:"
				+ this.primaryPort;

		String stopExecutableAbsolutePath = instanceInstallDir
				+ STOP_EXECUTABLE_RELATIVE_PATH;

		String startExecutableAbsolutePath = instanceInstallDir
				+ START_EXECUTABLE_RELATIVE_PATH;
		String installDir_icon = rootinstallDir + File.separator
				+ INTEGRATION_SERVER_NAME;

		String iconAbsolutePath = installDir_icon + ICON_RELATIVE_PATH;
		int iconID = ICON_ID;

		if (!ism.folderExists(23,
				startMenuFolder)) {
			ism.createFolder(23,
					startMenuFolder);
		}

		logDebug("add admin folder & short cut....");
		String adminFolder = DistManUtils.msg(this.resourceBundle,
				"integrationServer.core.adminFolderName");
		String adminFolderPath = startMenuFolder + File.separator
				+ adminFolder;
		String adminSubfolderPath = adminFolderPath
				+ File.separator
				+ DistManUtils.msg(this.resourceBundle,
				"integrationServer.core.adminSubfolderName");
		logDebug("create Admin Folder:" + adminFolderPath + ";path="
				+ executableAbsolutePath + ":install dir=" + rootinstallDir);

		if (!ism.folderExists(
				23,
				adminFolderPath)) {
			ism.createFolder(23,
					adminFolderPath);
		}

		String adminEntry = DistManUtils.msg(this.resourceBundle,
				"integrationServer.core.adminshortcutName",
				this.instanceName);
		// From here the admin path names the subfolder, so the existence check and the shortcut
		// both target it; the top folder was ensured just above.
		adminFolderPath = adminSubfolderPath;
		logDebug("create Admin Folder:" + adminFolderPath + ";path="
				+ executableAbsolutePath + ":install dir=" + rootinstallDir);
		if (!ism.folderExists(
				23,
				adminFolderPath)) {
			ism.createFolder(23,
					adminFolderPath);
		}
		logDebug("create admin shortcut:" + adminFolderPath + "\\" + adminEntry
				+ ";path=" + executableAbsolutePath + ":install dir="
				+ rootinstallDir);
		if (!ism.shortcutExists(
				23,
				adminFolderPath, adminEntry)) {
			// The admin shortcut uses the instance folder as working directory, whereas the start
			// and stop shortcuts use the root install dir.
			ism.createShortcut(
					23,
					adminFolderPath, adminEntry, executableAbsolutePath,
					null, iconAbsolutePath, iconID, instanceInstallDir,
					description);
		}

		logDebug("add start folder & short cut....");
		String startFolder = DistManUtils.msg(this.resourceBundle,
				"integrationServer.core.shortcutFolderName");
		String startFolderPath = startMenuFolder + File.separator + startFolder;
		String startSubfolderPath = startFolderPath + File.separator
				+ DistManUtils.msg(this.resourceBundle,
				"integrationServer.core.subfolderName");

		logDebug("create Start Folder:" + startFolderPath + ";path="
				+ startExecutableAbsolutePath + ":install dir="
				+ rootinstallDir);

		if (!ism.folderExists(
				23,
				startFolderPath)) {
			ism.createFolder(23,
					startFolderPath);
		}

		String startEntry = DistManUtils.msg(this.resourceBundle,
				"integrationServer.core.shortcutName",
				this.instanceName);
		startFolderPath = startSubfolderPath;
		logDebug("create Start Folder:" + startFolderPath
				+ ";path=" + startExecutableAbsolutePath + ":install dir="
				+ rootinstallDir);
		if (!ism.folderExists(
				23,
				startFolderPath)) {
			ism.createFolder(23,
					startFolderPath);
		}

		logDebug("create Start shortcut:" + startFolderPath
				+ "\\" + startEntry + ";path=" + startExecutableAbsolutePath
				+ ":install dir=" + rootinstallDir);

		if (!ism.shortcutExists(
				23,
				startFolderPath, startEntry)) {
			ism.createShortcut(
					23,
					startFolderPath, startEntry,
					startExecutableAbsolutePath, null, iconAbsolutePath,
					iconID, rootinstallDir, description);
		}

		logDebug("add stop folder & short cut....");
		String stopFolder = DistManUtils.msg(this.resourceBundle,
				"integrationServer.core.stop.shortcutFolderName");
		String stopFolderPath = startMenuFolder + File.separator
				+ stopFolder;
		String stopSubfolderPath = stopFolderPath
				+ File.separator
				+ DistManUtils.msg(this.resourceBundle,
				"integrationServer.core.stop.subfolderName");
		logDebug("create Stop Folder:" + stopFolderPath + ";path="
				+ stopExecutableAbsolutePath + ":install dir="
				+ rootinstallDir);
		if (!ism.folderExists(
				23,
				stopFolderPath)) {
			ism.createFolder(23,
					stopFolderPath);
		}

		String stopEntry = DistManUtils.msg(this.resourceBundle,
				"integrationServer.core.stop.shortcutName",
				this.instanceName);
		stopFolderPath = stopSubfolderPath;
		logDebug("create Stop Folder:" + stopFolderPath + ";path="
				+ stopExecutableAbsolutePath + ":install dir="
				+ rootinstallDir);
		if (!ism.folderExists(
				23,
				stopFolderPath)) {
			ism.createFolder(23,
					stopFolderPath);
		}

		logDebug("create Stop shortcut:" + stopFolderPath
				+ "\\" + stopEntry + ";path=" + stopExecutableAbsolutePath
				+ ":install dir=" + rootinstallDir);

		if (!ism.shortcutExists(
				23,
				stopFolderPath, stopEntry)) {
			ism.createShortcut(
					23,
					stopFolderPath, stopEntry, stopExecutableAbsolutePath,
					null, iconAbsolutePath, iconID, rootinstallDir,
					description);
		}
		// Called once after all helper calls; isValidInstaller has already confirmed that the
		// installer reports this feature as enabled.
		this.installerAccess.executeStartMenuBatch();
		logInfo("Create Start Menu EXIT....");
	}

	// Mirrors createStartMenu: for each group the shortcut is deleted only when the top folder
	// exists and the shortcut is found in its subfolder. Any exception is logged and swallowed, so
	// cleanupProfile does not fail because of shortcut removal.
	protected void removeStartMenu() throws Exception {
		try {
			logInfo("Removing Start Menu instance " + this.instanceName);
			if (!isValidInstaller()) {
				logInfo("Invalid installer, removeStartMenu exiting....");
				return;
			}

			IStartMenuHelper ism = this.installerAccess
					.createStartMenuHelper();
			String startMenuFolder = this.installerAccess.getStartMenuFolder();

			// If the root Start Menu folder is absent there is nothing to delete, and the batch
			// step is skipped as well.
			if (!ism.folderExists(23,
					startMenuFolder)) {
				logDebug("Start Menu Folder " + startMenuFolder
						+ "missing, removeStartMenu exiting....");
				return;
			}

			String adminFolder = DistManUtils.msg(this.resourceBundle,
					"integrationServer.core.adminFolderName");
			String adminFolderPath = startMenuFolder + File.separator
					+ adminFolder;
			String adminSubfolderPath = adminFolderPath
					+ File.separator
					+ DistManUtils.msg(this.resourceBundle,
					"integrationServer.core.adminSubfolderName");
			logDebug("check Admin Folder:" + adminFolderPath + " exists");
			if (ism.folderExists(
					23,
					adminFolderPath)) {
				String adminEntry = DistManUtils.msg(this.resourceBundle,
						"integrationServer.core.adminshortcutName",
						this.instanceName);

				adminFolderPath = adminSubfolderPath;
				logDebug("check admin shortcut:" + adminFolderPath + " " + adminEntry
						+ " exists");
				if (ism.shortcutExists(
						23,
						adminFolderPath, adminEntry))
				{
					logDebug("deleting admin shortcut:" + adminFolderPath + " " + adminEntry);

					ism.deleteShortcut(
							23,
							adminFolderPath, adminEntry);
				}
			}

			String startFolder = DistManUtils.msg(this.resourceBundle,
					"integrationServer.core.shortcutFolderName");
			String startFolderPath = startMenuFolder + File.separator
					+ startFolder;
			String startSubfolderPath = startFolderPath
					+ File.separator
					+ DistManUtils.msg(this.resourceBundle,
					"integrationServer.core.subfolderName");
			logDebug("check Start Folder:" + startFolderPath + " exists");
			if (ism.folderExists(
					23,
					startFolderPath)) {
				String startEntry = DistManUtils.msg(this.resourceBundle,
						"integrationServer.core.shortcutName",
						this.instanceName);
				startFolderPath = startSubfolderPath;
				boolean rc = ism.shortcutExists(
						23,
						startFolderPath, startEntry);

				logDebug("check Start shortcut:" + startFolderPath + " " + startEntry
						+ " exists:" + rc);
				if (rc) {
					logDebug("deleting Start shortcut:" + startFolderPath + " " + startEntry);

					ism.deleteShortcut(
							23,
							startFolderPath, startEntry);
				}
			}

			String stopFolder = DistManUtils.msg(this.resourceBundle,
					"integrationServer.core.stop.shortcutFolderName");
			String stopFolderPath = startMenuFolder + File.separator
					+ stopFolder;
			String stopSubfolderPath = stopFolderPath
					+ File.separator
					+ DistManUtils.msg(this.resourceBundle,
					"integrationServer.core.stop.subfolderName");
			logDebug("check Stop Folder:" + stopFolderPath + " exists");
			if (ism.folderExists(
					23,
					stopFolderPath)) {
				String stopEntry = DistManUtils.msg(this.resourceBundle,
						"integrationServer.core.stop.shortcutName",
						this.instanceName);
				stopFolderPath = stopSubfolderPath;
				logDebug("check Stop shortcut:" + stopFolderPath + " " + stopEntry
						+ " exists");
				if (ism.shortcutExists(
						23,
						stopFolderPath, stopEntry))
				{
					logDebug("deleting Stop shortcut:" + stopFolderPath + " " + stopEntry);
					ism.deleteShortcut(
							23,
							stopFolderPath, stopEntry);
				}
			}

			logDebug("remove Start Menu Folder:" + startMenuFolder);
			// After the three groups, the Start Menu folder returned by the installer is deleted
			// with deleteFolderRecursive, then the batch step runs.
			ism.deleteFolderRecursive(
					23,
					startMenuFolder, true);
			this.installerAccess.executeStartMenuBatch();
			logInfo("Removing Start Menu EXIT....");
		} catch (Exception e) {
			logInfo("Exception: removeStartMenu():" + e.getMessage());
		}
	}

	// Three gates in order: a Windows platform, installer support for executeStartMenuBatch, and
	// not running in a container. The container case returns false without logging, unlike the
	// other two.
	private boolean isValidInstaller() {
		if (!DistManUtils.isAnyWindows()) {
			logError("Wrong platform, must be Windows");
			return false;
		}
		if (!this.installerAccess.isFeatureEnabled("executeStartMenuBatch")) {
			logError("Client is too old to support start menu batch, download the latest one");
			return false;
		}
		// Defaults to false when unset; only a value equal to true, ignoring case, counts as
		// running in a container.
		String inContainer = System.getProperty("install.inContainer",
				"false");
		if ((inContainer != null) && (inContainer.trim().length() != 0)
				&& (inContainer.equalsIgnoreCase(Boolean.TRUE.toString()))) {
			return false;
		}
		return true;
	}

	// Does nothing unless the install.service system property is true, ignoring case. On Windows a
	// false return or an exception from registerWindowsService is logged rather than thrown, so
	// setup carries on; on other platforms only a debug line is written.
	protected void registerAsService() throws Exception {
		String registerAsService = System.getProperty("install.service");

		if ((registerAsService != null)
				&& (registerAsService.trim().length() != 0)
				&& (registerAsService
						.equalsIgnoreCase(Boolean.TRUE.toString()))) {

			ITanukiWrapper serviceWrapper = OSGiProfilesFactory.getTanukiWrapperTools(this.installerAccess);

			if (DistManUtils.isAnyWindows()) {
				try {
					if (!serviceWrapper.registerWindowsService(this.profile)) {
						logError("Failed to create service for profile: "
								+ this.profile.getName());
					}
				} catch (Exception e) {
					logError("Failed to create service for profile: "
							+ this.profile.getName());
					logError(e);
				}

				logDebug("Service creation is successful.");
			} else {
				logDebug("Cannot install service on UNIX.");
			}
		}
	}

	protected void updateTanukiLicensePath() throws Exception {
		// Copies the classpath resource wrapper-is-license.conf into the profile through
		// ITanukiWrapper; getResourceAsStream yields null when the resource is absent, and that
		// value is passed on as is.
		ITanukiWrapper serviceWrapper = OSGiProfilesFactory.getTanukiWrapperTools(this.installerAccess);
		InputStream licenseFileStream = getClass().getClassLoader().getResourceAsStream("wrapper-is-license.conf");
		serviceWrapper.copyTanukiLicense(licenseFileStream, this.profile);
	}

	public void initProfile() throws Exception {
		logInfo("Initializing profile " + this.profileName);
		// Obtains the profile object for IS_<instance> and stores it in profile for every later
		// step.
		this.profile = OSGiProfilesFactory.newProfileInstance(this.installerAccess, this.profileName);
	}

	  // Registers the instance under the product from getProductName; a false result becomes an
	  // exception, which ends setupProfile before shortcuts and service.
	  protected void registerProfileInstance() throws Exception {
		  logInfo("registerProfileInstance: ENTER");
		  IOSGiUtils osgiUtils = OSGiProfilesFactory.getOSGiUtils(this.installerAccess);
		  if (!osgiUtils.registerInstance(getProductName(),
										  this.instanceName,
										  this.profileName)) {
			  throw new Exception("Unable to create profile " +
								  this.profileName +
								  " for instance " +
								  this.instanceName);
		  }
		  logInfo("registerProfileInstance: EXIT");
	  }

	  // A false result throws, which ends cleanupProfile before the Start Menu removal.
	  protected void unregisterProfileInstance() throws Exception {
		  logInfo("unregisterProfileInstance: ENTER");
		  IOSGiUtils osgiUtils = OSGiProfilesFactory.getOSGiUtils(this.installerAccess);
		  if (!osgiUtils.unRegisterInstance(getProductName(), this.instanceName)) {
			  throw new Exception("Unable to unregister profile " + this.profileName + " for instance " + this.instanceName);
		  }
		  logInfo("unregisterProfileInstance: EXIT");
	  }

	// Properties are set in two passes: setDefaultProperties before installMainFeature, then
	// setISProperties on properties fetched again afterwards, so the second pass works on what the
	// profile holds after installation. Repositories come from the product's dependencies with
	// MINIMAL as profile type, and the features installed are MINIMAL's profile feature plus
	// com.zallador.osgi.is.
	protected void createProfile() throws Exception {
		logInfo("Creating profile " + this.profileName);
		IOSGiProperties profileProperties = this.profile.getProperties();

		setDefaultProperties(profileProperties);

		IOSGiUtils osgiUtils = OSGiProfilesFactory.getOSGiUtils(this.installerAccess);
		File[] dependentArtRepositories = osgiUtils.collectDependentRepositories(getProductName(), true, true);

		File[] dependentMetaRepositories = osgiUtils.collectDependentMetadataRepositories(getProductName(), true, IOSGiProfile.ProfileType.MINIMAL);

		String featureID = "com.zallador.osgi.is";

		String[] features = {IOSGiProfile.ProfileType.MINIMAL.getProfileFeature(), featureID };
		this.profile.installMainFeature(IOSGiProfile.ProfileType.MINIMAL,features,dependentArtRepositories,dependentMetaRepositories);

		profileProperties = this.profile.getProperties();
		setISProperties(profileProperties);
		setCustomSetEnvProperties();

		// The CPLM copy and storeConfiguration follow the property changes; the custom wrapper
		// file is written last, from the wrapper.conf found in the profile config dir.
		logInfo("processing.cplm");
		copyInstanceCPLM();
		this.profile.storeConfiguration();
		
		this.createCustomWrapperConf();
	}

	  // Line-based reader used instead of Properties.load: each UTF-8 line is split at its first
	  // =, key and value trimmed, so backslashes in Windows paths stay as written instead of being
	  // read as escapes. Lines without = and keys starting with # are skipped, and a repeated key
	  // keeps its last value. A missing file throws FileNotFoundException to the caller.
	  private Properties getProperties(File propertyFile) throws Exception{
		  BufferedReader br = null;
		  Properties props = new Properties();
		  try{
			  FileInputStream fis = new FileInputStream(propertyFile);
			  br = new BufferedReader(new InputStreamReader(fis,"UTF-8"));
			  for(String line= br.readLine();line!=null;line = br.readLine()){
				  if(line!=null && line.length()> 0){
					  int index = line.indexOf('=');
					  if(index >=0 ){
						  String prop = line.substring(0,index).trim();
						  if(!prop.startsWith("#")) {
							  String value = line.substring(index+1).trim();
							  props.put(prop,value);
						  }
					  }
				  }
			  }
		  }finally{
			  // Close errors are ignored so they cannot replace the read result or an earlier
			  // exception.
			  try{
				  if(br!=null){
					  br.close();
				  }
			  }catch(IOException ex){

			  }
		  }
		  return props;
	  }

	  // Removes property.N, property.N+1 and so on, stopping at the first missing number; for
	  // example, start 7 with .7 and .8 present and .9 absent removes two keys, and a .10 would
	  // stay.
	  private void clearCustomWrapperProperties(final String property,int startSequenceNum,Properties customWrapperConf){
		  int i = startSequenceNum;
		  boolean found = true;
		  while(found){
			  String key = property + '.'+i;
			  if(customWrapperConf.containsKey(key)){
				  found = true;
				  customWrapperConf.remove(key);
				  i++;
			  }else{
				  found = false;
			  }
		  }
	  }

	  private void processProgArgs(Properties wrapperConf,Properties customWrapperConf){
    String property = "wrapper.app.parameter";
    String appParamsCountProperty = property + ".2";
		  String value = wrapperConf.getProperty(appParamsCountProperty);
		  //add the service name sequence generation
		  //clear up any existing service properties in the custom wrapper.conf
		  //if exists.
		  int sequenceNum = Integer.parseInt(value)+3;
		  // Numbered parameters from that point on are cleared from the template first, so the two
		  // entries added next are not followed by leftovers.
		  clearCustomWrapperProperties(property,sequenceNum,customWrapperConf);

		  String serviceName = wrapperConf.getProperty("wrapper.ntservice.name");
		  // With the example, -service goes to .7 and the wrapper.ntservice.name value to .8, then
		  // .2 in the custom file becomes 9 - 3 = 6, the original value plus two.
		  customWrapperConf.put(property+"."+(sequenceNum++),"-service");
		  customWrapperConf.put(property+"."+(sequenceNum++),serviceName);
		  customWrapperConf.put(appParamsCountProperty,String.valueOf(sequenceNum-3));
	  }

	  private String getJavaAdditionalPropertyKey(int seqNum){
		  return "wrapper.java.additional."+seqNum;
	  }

	  private String getJavaClasspathPropertyKey(int seqNum){
		  return "wrapper.java.classpath." + seqNum;
	  }

	  // Fills wrapper.java.additional entries from 201 upward: 201 WM_HOME, 202 and 203 empty
	  // prepend and append class settings, 204 the log4j setting, then one entry per
	  // blank-separated token of the java.custom.opts system property. For example, opts "-Xmx2g
	  // -Dx=1" add 205 and 206.
	  private void processJavaAdditonalProperty(Properties templateProps,Properties wrapperProps){
		  int sequNum = 201;
		  templateProps.put(getJavaAdditionalPropertyKey(sequNum++), "-DWM_HOME=" + new File(this.platformInstallDir).getAbsolutePath());
		  templateProps.put(getJavaAdditionalPropertyKey(sequNum++), "-Dwatt.server.prepend.classes=");
		  templateProps.put(getJavaAdditionalPropertyKey(sequNum++), "-Dwatt.server.append.classes=");

		  // Takes the wrapper.conf entry whose value starts with -Dlog4j.configurationFile= and
		  // appends the custom log4j2 file to its list; wrapper.conf must contain such an entry,
		  // since a null key or value makes the lookup or makeNewLog4jValue throw.
		  String revisedLog4jConfig = makeNewLog4jValue(wrapperProps.getProperty(getLog4j2KeyFromProperties(wrapperProps)), ".tc.custom.log4j2.properties");
		  int nextNum = sequNum++;
		  templateProps.put(getJavaAdditionalPropertyKey(nextNum), revisedLog4jConfig);
		  // A quote after the first character marks a quoted value, and a stripquotes flag is
		  // added for the same number, 204.
		  if (revisedLog4jConfig.indexOf("\"") > 0){
			  templateProps.put(getJavaAdditionalPropertyKey(nextNum) + ".stripquotes", "TRUE");
		  }

		  String javaOpts = System.getProperty("java.custom.opts");
		  if(javaOpts!=null && javaOpts.trim().length()!=0){
			  StringTokenizer tokenizer = new StringTokenizer(javaOpts);
			  while(tokenizer.hasMoreTokens()){
				  templateProps.put(getJavaAdditionalPropertyKey(sequNum++),tokenizer.nextToken());
			  }
		  }
	  }

	  // Library path entries start at 11 with the instance lib folder; on Windows, support/win32
	  // under the instance and common/bin under the install dir follow as 12 and 13.
	  private void processJavaLibraryPathProperty(Properties templateProps){
		  int sequNum = 11;
		  String libraryPathProp = "wrapper.java.library.path.";
		  File instanceLibDir =  new File(instanceHomeDir,"lib");
		  templateProps.put(libraryPathProp+(sequNum++),instanceLibDir.getAbsolutePath());

		  if(DistManUtils.isAnyWindows()){
			  File supportWin32Dir = new File(new File(instanceHomeDir,"support"),"win32");
			  templateProps.put(libraryPathProp+(sequNum++),supportWin32Dir.getAbsolutePath());

			  String commonBinDir = (new File(platformInstallDir).getAbsolutePath())+ File.separator + "common"+ File.separator+"bin";
			  templateProps.put(libraryPathProp+(sequNum++),commonBinDir);
		  }
	  }

	  // Starts from custom_wrapper.conf.template in the default instances folder, adds values
	  // derived from the profile's wrapper.conf, and writes custom_wrapper.conf in the profile
	  // config dir, replacing any existing file. Both input files must exist, since getProperties
	  // throws on a missing one; wrapperProps is only read while templateProps collects every
	  // change.
	  private void createCustomWrapperConf() throws Exception{
		  File wrapperConf = new File(this.profile.getConfigDir(),"wrapper.conf");
		  File customWrapperConf = new File(this.profile.getConfigDir(),"custom_wrapper.conf");
		  File customWrapperTemplate = new File(getIntegrationServerInstancesDir(),"custom_wrapper.conf.template");
		  Properties templateProps = getProperties(customWrapperTemplate);
		  Properties wrapperProps = getProperties(wrapperConf);
		  processProgArgs(wrapperProps, templateProps);
		  templateProps.put("wrapper.working.dir", this.instanceHomeDir);
		  processJavaAdditonalProperty(templateProps, wrapperProps);
		  processJavaAdditonalPropertyForClasspath(wrapperProps,templateProps);
		  processJavaLibraryPathProperty(templateProps);
		  BufferedWriter writer = null;
		  try{
			  FileOutputStream fos = new FileOutputStream(customWrapperConf);
			  writer = new BufferedWriter(new OutputStreamWriter(fos,"UTF-8"));
			  // The two header lines are written as comments, which getProperties skips if the
			  // file is read back.
			  writer.write("#encoding=UTF-8");
			  writer.newLine();
			  writer.write("#To prevent conflicts with properties added by Software AG, add your custom properties with 400 series numbers or higher unless otherwise instructed by Software AG.");
			  writer.newLine();
			  // TreeMap sorts keys as strings, so numbered keys come out in text order, e.g. .10
			  // before .2.
			  TreeMap sortedMap = new TreeMap(templateProps);
			  Iterator iter = sortedMap.keySet().iterator();
			  while(iter.hasNext()){
				  String key = (String)iter.next();
				  String value = (String)sortedMap.get(key);
				  writer.write(key + '='+value);
				  writer.newLine();
				  writer.flush();
			  }
		  }finally{
			  if(writer!=null){
				  writer.close();
			  }
		  }
	  }

	  // Adds common/lib/wm-converters.jar at the first classpath number not used in wrapper.conf,
	  // so it extends that file's classpath instead of overwriting an entry; with .1 to .3 present
	  // it becomes .4.
	  private void processJavaAdditonalPropertyForClasspath(Properties wrapperConf,Properties customWrapperConf){
		  customWrapperConf.put(getJavaClasspathPropertyKey(getNextSequenceForProperty("wrapper.java.classpath",wrapperConf)),
								(new File(platformInstallDir).getAbsolutePath())+ File.separator + "common"+ File.separator+"lib"+File.separator+"wm-converters.jar");
	  }

	  // Counts up from 1 and returns the first missing property.N; a gap ends the search, so with
	  // .1 and .3 present it returns 2.
	  private int getNextSequenceForProperty(String property,Properties allProperties){
		  int i = 1;
		  boolean found = true;
		  while(found){
			  String key = property + '.'+i;
			  if(allProperties.containsKey(key)){
				  found = true;
				  i++;
			  }else{
				  found = false;
			  }
		  }
		  return i;
	  }

  protected void setCustomSetEnvProperties() throws Exception{
	  IOSGiUtils osgiUtils = OSGiProfilesFactory.getOSGiUtils(this.installerAccess);
	  // Sets USE_WRAPPER to yes in the profile's custom setenv values through IOSGiUtils.
	  osgiUtils.setCustomSetEnv(this.profile, "USE_WRAPPER", "yes");
  }

  // Product names, then service settings, then ports; runs before the main feature is installed.
  protected void setDefaultProperties(IOSGiProperties profileProperties) throws Exception {
    logInfo("Setting profile properties for: " + this.profileName);

    setProductProperties(profileProperties);
    setServiceProperties(profileProperties);
    setPortProperties(profileProperties);
  }

  protected void setProductProperties(IOSGiProperties profileProperties) throws Exception {
    profileProperties.setProductName(getProductName());
    profileProperties.setProductDisplayName(getServiceDisplayName());
  }

  	// Picks the JMX port in two rounds. First it counts up from the jmxPort argument while
  	// validatePort reports the port in use (a result above zero). Then it collects ports recorded
  	// by other profiles and keeps counting while the port is recorded or in use. For example,
  	// argument 8075 with 8075 busy and 8076 recorded elsewhere ends on 8077 if that is free.
  	protected void setJMXPort(IOSGiProperties profileProperties) throws Exception {
    logInfo("Setting JMX Port for the profile");
    // Parsed outside the try, so a non-numeric jmxPort throws out of the setup instead of being
    // logged.
    int localJMXPort = Integer.valueOf(jmxPort);
    int result = InstallerUtils.validatePort(localJMXPort);
    while (result > 0) {
        logInfo("Port ["+ localJMXPort + "] is used. Trying with port " + ++localJMXPort);
        result = InstallerUtils.validatePort(localJMXPort);
    }
    try{
    	// If the port is already used by another profile
        // change the port value
        File profilesDir = new File(platformInstallDir, "profiles");
        File[] dirs = profilesDir.listFiles();
        List<Integer> existingJMXPorts = new ArrayList<Integer>();
        if (dirs != null) {
        	for (File dir : dirs) {
                if (dir.isDirectory()) {
                    
                    // Each profile keeps its JMX settings in files named
                    // com.zallador.jmx.connector.pid* under
                    // configuration/com.zallador.platform.config.propsloader; their port value is
                    // collected.
                    File propsLoader = new File(new File(dir,"configuration"), "com.zallador.platform.config.propsloader");
                    File[] files = propsLoader.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            try {
                                if (file.getName().startsWith("com.zallador.jmx.connector.pid")) {
                                    Properties props = new Properties();
                                    try (FileReader fileReader = new FileReader(file)) {
                                        props.load(fileReader);
                                        String port = props.getProperty("port");
                                        if (port != null && port.trim().length() > 0) {
                                            existingJMXPorts.add(Integer.valueOf(port));
                                        }
                                    }
                                }
                            } catch (Throwable ex) {
                            	// An unreadable or non-numeric file is logged and skipped; the
                            	// other files still count.
                            	logError("Error while processing the file " + file.getAbsolutePath(), ex);
                            }
                        }
                    }
                }
            }
        }        		
        while(existingJMXPorts.contains(localJMXPort) || InstallerUtils.validatePort(localJMXPort) > 0) {
            // The port is incremented inside the log message, so each pass of the loop tests the
            // next number.
            logInfo("Port ["+ localJMXPort + "] is used by other profile. Trying with port " + ++localJMXPort);
        }
    } catch (Exception ex) {
    	// If the scan fails, the port reached so far is kept and passed on.
    	logError("Error while setting JMX Port ", ex);
    }
    
    profileProperties.manageJMXDynamicConfiguration(localJMXPort);
  	}

	// Points the server home, ini.cnf, the JAAS config and the OSGi debug options at files under
	// the instance home and the profile bin dir, then sets the JMX port and the install.service
	// value. Runs after installMainFeature, on the properties fetched again.
	protected void setISProperties(IOSGiProperties profileProperties) throws Exception {
    profileProperties.setWorkDir(this.instanceHomeDir);
		profileProperties.setProperty("watt.server.homeDir",instanceHomeDir);

    File integrationServerIniFile = new File(this.instanceHomeDir, "bin");
    integrationServerIniFile = new File(integrationServerIniFile, "ini.cnf");
    profileProperties.setProperty("watt.server.ini",integrationServerIniFile.getAbsolutePath());

    File isJaasFile = new File(this.instanceHomeDir, "config");
    isJaasFile = new File(isJaasFile, "is_jaas.cnf");
    profileProperties.setProperty("java.security.auth.login.config",isJaasFile.getAbsolutePath());

    profileProperties.enableJAAS();
    profileProperties.setProperty("com.zallador.platform.catalina.launcher.gemini.skip","false");
    
    // Setting DEBUG properties for IS/OSGi.
    File isOptionsFile = new File(this.profile.getBinDir(), ".options");
    profileProperties.setProperty("osgi.debug", isOptionsFile.getAbsolutePath());
    
    if(DistManUtils.isAIX()){
    	// Only on AIX is the OSGi parent class loader set to app.
    	profileProperties.setProperty("osgi.parentClassloader","app");
    }
    
    profileProperties.setBootdelegationPackages(new String[] { "sun.security.provider", "sun.security.provider.*" }, false);
    
    setJMXPort(profileProperties);
	  
    IOSGiUtils osgiUtils = OSGiProfilesFactory.getOSGiUtils(this.installerAccess);
    // Removes the CONFIG_ROOT key from the profile configuration after the other values are set.
    profileProperties.removeProperty(OSGiConfigIniProp.CONFIG_ROOT.getKey());

    String registerAsService = System.getProperty("install.service");
    profileProperties.setProperty("watt.server.install.service",registerAsService);
  }

  // Service installation is switched off in the profile itself; registerAsService handles the
  // Windows service separately. The service ID is calculated only when install.inContainer is
  // false or unset, since it defaults to false; a blank or true value skips it.
  protected void setServiceProperties(IOSGiProperties profileProperties) {
    profileProperties.setInstallService(false);
    profileProperties.setDefaultServiceName(getServiceName());
    profileProperties.setDefaultServiceDisplayName(getServiceDisplayName());
    profileProperties.setServiceDescription(SERVICE_DESCR_VAL);

    String inContainer = System.getProperty("install.inContainer", "false");
    if ((inContainer != null) && (inContainer.trim().length() != 0) && (
      inContainer.equalsIgnoreCase(Boolean.FALSE.toString()))) {
      profileProperties.calculateServiceID(PRETTY_VER_VAL, VER_VAL, this.instanceName);
    }
  }

  // Seeds HTTP 8072, HTTPS 8074 and console 8045, lets checkPortsFromEnv adjust them for this
  // profile, then probes each port that is at least 1. A busy port moves up in steps of 100 until
  // free, e.g. 8072 busy and 8172 free gives 8172. Only the console port is written to
  // profileProperties here.
  protected void setPortProperties(IOSGiProperties profileProperties) throws Exception
  {
    IOSGiUtils osgiUtils = OSGiProfilesFactory.getOSGiUtils(this.installerAccess);

    IOSGiPortsEnv portsEnv = osgiUtils.getPortsEnv();

    portsEnv.addPort(IOSGiPortsEnv.Ports.HTTP, 8072);
    portsEnv.addPort(IOSGiPortsEnv.Ports.HTTPS, 8074);
    portsEnv.addPort(IOSGiPortsEnv.Ports.CONSOLE, 8045);

    portsEnv = osgiUtils.checkPortsFromEnv(portsEnv, this.profile.getName());

    // Ports marked changed by checkPortsFromEnv are kept as given and not probed.
    for (IOSGiPortsEnv.Ports portKey : IOSGiPortsEnv.Ports.values())
      if ((portsEnv.getPort(portKey) >= 1) && (!portsEnv.isChanged(portKey)))
      {
        int port;
        int result = InstallerUtils.validatePort(
          portsEnv.getPort(portKey));

        while (result > 0) {
          port = portsEnv.getPort(portKey);

          logInfo("Port [" + port + "] is used. Trying with port " + (port + 100));
          portsEnv.setPort(portKey, port + 100);

          result = InstallerUtils.validatePort(portsEnv.getPort(portKey));
        }

        // A negative validatePort result ends the search; the console port is stored before
        // OSGiException is thrown, so it is set on both paths.
        if (result < 0) {
          profileProperties.setConsolePort(Integer.toString(portsEnv.getPort(IOSGiPortsEnv.Ports.CONSOLE)));
          throw new OSGiException("Ports got out of range.");
        }
      }

    profileProperties.setConsolePort(Integer.toString(portsEnv.getPort(IOSGiPortsEnv.Ports.CONSOLE)));
  }

  protected String getServiceName() {
    return SERVICE_NAME_VAL;
  }

  protected String getServiceDisplayName() {
    // For example, instance dev1 fills {0} with dev1.
    return MessageFormat.format(SERVICE_DISP_NAME_VAL, this.instanceName);
  }

  // Creates config/PlatformManager with mkdir, so the config dir itself must already exist.
  // Failure to create the folder, a missing is_cplm.xml resource or an existing cplm.xml each just
  // log and return, so an existing file is never overwritten. Only a copy that leaves no file
  // behind throws ToolException.
  protected void copyInstanceCPLM() throws Exception {
    File configFolder = this.profile.getConfigDir();
    File platformManagerFolder = new File(configFolder, CONFIG_PLATFORM_MANAGER);

    if (!platformManagerFolder.exists()) {
      boolean folderCreated = platformManagerFolder.mkdir();

      if (!folderCreated) {
        logError("could.not.create.pm.dir");
        return;
      }

    }

    InputStream is = getClass().getClassLoader().getResourceAsStream(CPLM_FILE_NAME);

    if (is == null) {
      logError("cplm.file.not.found");
      return;
    }

    File cplmOutput = new File(platformManagerFolder, "cplm.xml");

    if (cplmOutput.exists()) {
      logError("cplm.file.already.exists");
      return;
    }

    copyFileContent(is, cplmOutput);

    if (!cplmOutput.exists())
      throw new ToolException(
        "CPLM file is not created: " +
        cplmOutput.getAbsolutePath());
  }

  // Streams the input into the file in 16 KB chunks and closes both streams in finally, including
  // the caller's input stream. A copy error is logged and rethrown; close errors are only logged.
  private void copyFileContent(InputStream is, File outputFile) throws IOException
  {
    FileOutputStream fos = null;
    try {
      logInfo("Creating file " + outputFile.getAbsolutePath());
      fos = new FileOutputStream(outputFile);

      byte[] bbuf = new byte[16384];
      int len;
      while ((len = is.read(bbuf)) != -1) {
        fos.write(bbuf, 0, len);
      }
      fos.flush();
    }
    catch (Exception ex) {
      logError(ex);
      throw ex;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (fos != null)
          fos.close();
      } catch (Exception ex) {
        logError(ex);
      }
    }
  }

  public void setupInstallFeature() throws Exception
  {
    logInfo("setup.Install.Feature");
    // Unlike setupProfile, the feature actions do not call createProfile; they work on the profile
    // obtained by name.
    initFeature();
    installOsgiFeatures();
  }

  public void setupUninstallFeature() throws Exception {
    logInfo("setup.Un-Install.Feature");
    initFeature();
    uninstallOsgiFeatures();
  }

  // Selects property files by action: packagelist resolves package names to <package>_*.properties
  // files, while featurelist maps each comma-separated id to <id>.properties in the features
  // folder. Missing files are logged and skipped, an empty selection returns quietly, and any
  // other action only logs. For example, featurelist:a,b looks for a.properties and b.properties.
  private void installOsgiFeatures()
    throws Exception
  {
    logDebug("Install features: " + this.osgiFeatureArgs + " Action: " + getOsgiFeatureAction() + " Args: " + getOsgiFeatureParameters());
    Set featuresPackageList;
    String action = getOsgiFeatureAction();
    if ("packagelist".equals(action)) {
      logDebug("Installing features for package.list");
      featuresPackageList = getValidPackagePropFileList();
      if ((featuresPackageList == null) || (featuresPackageList.isEmpty())) {
        logDebug("No features to install");
        return;
      }
      processInstallFeature(featuresPackageList);
    }
    else if ("featurelist".equals(action)) {
      logDebug("Installing features for feature.list");
      File propDir = getIntegrationServerFeaturesDir();
      List featureParameterList = null;
      String featureListString = getOsgiFeatureParameters();
      if ((featureListString == null) || (featureListString.isEmpty())) {
        logDebug("feature.list empty or invalid osgi feature parameters");
        return;
      }

      // Items are not trimmed, so featurelist:a, b looks for a file named " b.properties".
      featureParameterList = Arrays.asList(featureListString.split(","));
      if ((!propDir.isDirectory()) || (featureParameterList == null) || (featureParameterList.isEmpty()))
      {
        logDebug("feature.list is empty/invalid or features folder is invalid: " + propDir.getAbsolutePath());

        return;
      }

      Set<File> featuresFileList = new HashSet();
      for (String featureId : (List<String>) featureParameterList) {
        File propFile = new File(propDir, featureId + ".properties");
        if ((!propFile.exists()) || (!propFile.isFile()))
        {
          logDebug("No property file found for feature: " + featureId);
        }
        else
          featuresFileList.add(propFile);
      }
      if ((featuresFileList == null) || (featuresFileList.isEmpty())) {
        logDebug("No features to install");
        return;
      }
      processInstallFeature(featuresFileList);
    }
    else {
      logDebug("Invalid action: " + this.osgiFeatureArgs);
    }
  }

  // The artifact set holds the dependency repositories of every product named in the files; the
  // metadata set starts as a copy of it. Then the platform artifact repository joins the artifact
  // set and the CORE or MINIMAL platform metadata repository joins the metadata set. Sets drop
  // duplicates when several files share a product. If no file yields both a product and a feature,
  // nothing is installed and no error is raised.
  private void processInstallFeature(Set<File> featuresList)
    throws Exception
  {
    boolean isCoreProfile = false;
    Set prodList = new HashSet();
    Set featureList = new HashSet();
    isCoreProfile = updateProdAndFeatureSet(prodList, featureList, featuresList);

    if ((!prodList.isEmpty()) && (!featureList.isEmpty()))
      try
      {
        Set artRepos = new HashSet();
        artRepos.addAll(getArtRepositories(prodList));
        Set metaRepos = new HashSet();
        metaRepos.addAll(artRepos);

        File[] osgiRepos = getOsgiRepositories(isCoreProfile);
        artRepos.add(osgiRepos[0]);
        metaRepos.add(osgiRepos[1]);

        File[] artReposList = (File[])artRepos.toArray(new File[artRepos.size()]);
        File[] metaReposList = (File[])metaRepos.toArray(new File[metaRepos.size()]);

        String[] featureArray = (String[])featureList.toArray(new String[featureList.size()]);

        installAllFeatures(featureArray, artReposList, metaReposList);
      }
      catch (ToolException te) {
        // Only ToolException is logged here before rethrowing; other exceptions propagate without
        // this message.
        logError("Failed to install the feature from the Property file: " + te.getMessage());
        throw te;
      }
  }

  // Reads productName and featureId from each file; a file missing either is logged and ignored.
  // Returns true if any accepted file has a profiletype key, whatever its value, which switches
  // the platform metadata repository to CORE.
  private boolean updateProdAndFeatureSet(Set<String> prodSet, Set<String> featureSet, Set<File> propFiles)
  {
    boolean isCore = false;
    Properties properties;
    String productName;
    String featureId;
    if ((propFiles != null) && (!propFiles.isEmpty())) {
      for (File propFile : propFiles) {
        properties = getPropFileProperties(propFile);
        productName = properties.getProperty(PROP_PRODUCT_NAME);

        featureId = properties.getProperty(PROP_FEATURE_ID);

        if ((productName == null) || (productName.isEmpty()) || (featureId == null) || (featureId.isEmpty())) {
          logError("Failed to parse the Properties file : " + propFile.getName());
        } else {
          prodSet.add(productName);
          featureSet.add(featureId);

          if ((properties.getProperty(PROP_PROFILE_TYPE) != null) && (!isCore))
            isCore = true;
        }
      }
    }
    return isCore;
  }

  // A product whose dependencies cannot be resolved is logged and left out, so the remaining
  // products still contribute repositories.
  private Set<File> getArtRepositories(Set<String> prodSet)
    throws ToolException
  {
    Set dependentArtRepositoriesSet = new HashSet();

    IOSGiUtils osgiUtils = OSGiProfilesFactory.getOSGiUtils(this.installerAccess);
    for (String prod : prodSet)
      try {
        File[] dependentArtRepositories = osgiUtils.collectDependentRepositories(prod, true, false);

        if ((dependentArtRepositories != null) && (dependentArtRepositories.length > 0))
        {
          dependentArtRepositoriesSet.addAll(Arrays.asList(dependentArtRepositories));
        }
      }
      catch (OSGiException oe) {
        logError("Failed to retrieve the Dependent Artifacts Repositories for " + prod + " : " + oe.getMessage());
      }
    return dependentArtRepositoriesSet;
  }

  private File[] getOsgiRepositories(boolean isCoreProfile)
    throws ToolException
  {
    IOSGiUtils osgiUtils = OSGiProfilesFactory.getOSGiUtils(this.installerAccess);

    // Index 0 is the platform artifacts repository and index 1 the platform metadata repository
    // for CORE or MINIMAL; both callers rely on this order.
    File[] osgiRepos = new File[2];
    osgiRepos[0] = osgiUtils.getPlatformArtifactsRepository();
    if (isCoreProfile)
      osgiRepos[1] = osgiUtils.getPlatformMetadataRepository(IOSGiProfile.ProfileType.CORE);
    else {
      osgiRepos[1] = osgiUtils.getPlatformMetadataRepository(IOSGiProfile.ProfileType.MINIMAL);
    }
    return osgiRepos;
  }

  // Loads the configuration before installing and again after a successful install; a false result
  // throws with the profile and instance names and skips the second load.
  private void installAllFeatures(String[] featureList, File[] ArtRepositories, File[] metaRepositories)
    throws Exception
  {
    this.profile.loadConfiguration();

    if (!this.profile.installFeatures(featureList, ArtRepositories, metaRepositories, true)) {
      throw new Exception("Error during install of features in " + this.profileName + " for instance " + this.instanceName);
    }

    this.profile.loadConfiguration();
  }

  // Same file selection as installOsgiFeatures, ending in processUninstallFeature instead.
  private void uninstallOsgiFeatures()
    throws Exception
  {
    logDebug("Un-Install features: " + this.osgiFeatureArgs + " Action: " + getOsgiFeatureAction() + " Args: " + getOsgiFeatureParameters());
    Set featuresPackageList;
    String action = getOsgiFeatureAction();
    if ("packagelist".equals(action)) {
      logDebug("Un-Installing features for package.list");
      featuresPackageList = getValidPackagePropFileList();
      if ((featuresPackageList == null) || (featuresPackageList.isEmpty())) {
        logDebug("No features to un-install");
        return;
      }
      processUninstallFeature(featuresPackageList);
    }
    else if ("featurelist".equals(action)) {
      logDebug("Un-Installing features for feature.list");
      File propDir = getIntegrationServerFeaturesDir();
      List featureParameterList = null;
      String featureListString = getOsgiFeatureParameters();
      if ((featureListString == null) || (featureListString.isEmpty())) {
        logDebug("feature.list empty or invalid osgi feature parameters");
        return;
      }

      featureParameterList = Arrays.asList(featureListString.split(","));
      if ((!propDir.isDirectory()) || (featureParameterList == null) || (featureParameterList.isEmpty()))
      {
        logDebug("feature.list is empty/invalid or features folder is invalid: " + propDir.getAbsolutePath());

        return;
      }

      Set<File> featuresFileList = new HashSet();
      for (String featureId : (List<String>) featureParameterList) {
        File propFile = new File(propDir, featureId + ".properties");
        if ((!propFile.exists()) || (!propFile.isFile()))
        {
          logDebug("No property file found for feature: " + featureId);
        }
        else
          featuresFileList.add(propFile);
      }
      if ((featuresFileList == null) || (featuresFileList.isEmpty())) {
        logDebug("No features to un-install");
        return;
      }
      processUninstallFeature(featuresFileList);
    }
    else {
      logDebug("Invalid action: " + this.osgiFeatureArgs);
    }
  }

  // Gathers repositories exactly as processInstallFeature does and passes them to
  // uninstallAllFeatures.
  private void processUninstallFeature(Set<File> featuresList)
    throws Exception
  {
    boolean isCoreProfile = false;
    Set prodList = new HashSet();
    Set featureList = new HashSet();
    isCoreProfile = updateProdAndFeatureSet(prodList, featureList, featuresList);

    if ((!prodList.isEmpty()) && (!featureList.isEmpty()))
      try
      {
        Set artRepos = new HashSet();
        artRepos.addAll(getArtRepositories(prodList));
        Set metaRepos = new HashSet();
        metaRepos.addAll(artRepos);

        File[] osgiRepos = getOsgiRepositories(isCoreProfile);
        artRepos.add(osgiRepos[0]);
        metaRepos.add(osgiRepos[1]);

        File[] artReposList = (File[])artRepos.toArray(new File[artRepos.size()]);
        File[] metaReposList = (File[])metaRepos.toArray(new File[metaRepos.size()]);

        String[] featureArray = (String[])featureList.toArray(new String[featureList.size()]);

        uninstallAllFeatures(featureArray, artReposList, metaReposList);
      }
      catch (ToolException te) {
        logError("Failed to uninstall the feature from the Property file: " + te.getMessage());
        throw te;
      }
  }

  // Loads the configuration before and after uninstalling; a false result throws and skips the
  // second load.
  private void uninstallAllFeatures(String[] featureList, File[] ArtRepositories, File[] metaRepositories)
    throws Exception
  {
    this.profile.loadConfiguration();

    if (!this.profile.uninstallFeatures(featureList, ArtRepositories, metaRepositories, true)) {
      throw new Exception("Error during uninstall of features in " + this.profileName + " for instance " + this.instanceName);
    }

    this.profile.loadConfiguration();
  }

  // Uses Properties.load, which reads the stream as ISO 8859-1 and processes escapes, unlike
  // getProperties. A missing or unreadable file is logged and an empty Properties is returned,
  // which updateProdAndFeatureSet then rejects for lacking keys.
  private Properties getPropFileProperties(File curFeature)
  {
    Properties prop = new Properties();
    InputStream input = null;
    try
    {
      input = new FileInputStream(curFeature);

      prop.load(input);
    }
    catch (FileNotFoundException fnf) {
      logError("Could not find the required property file : " + curFeature.getName());
    }
    catch (IOException ioe)
    {
      logError("Could not open the property file : " + curFeature.getName());
    } finally {
      try {
        if (input != null)
          input.close();
      }
      catch (IOException ioe) {
        logDebug("Could not close the property file : " + curFeature.getName());
      }
    }
    return prop;
  }

  private File[] getFeaturePropFiles(File propDir) {
    File[] files = null;
    // Returns null when propDir is not a directory; getPackagePropFiles treats null and an empty
    // array alike.
    if (propDir.isDirectory()) {
      files = propDir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.endsWith(".properties");
        }
      });
    }
    return files;
  }

  // Takes the text before the first colon, compares it ignoring case and returns it in lower case,
  // e.g. PackageList:WmA gives packagelist. No colon or an unknown word gives null, which both
  // callers log as an invalid action.
  private String getOsgiFeatureAction() {
    if (this.osgiFeatureArgs.indexOf(":") != -1) {
      String action = this.osgiFeatureArgs.substring(0, this.osgiFeatureArgs.indexOf(":"));
      if (action.equalsIgnoreCase("packagelist"))
        return "packagelist";
      if (action.equalsIgnoreCase("featurelist")) {
        return "featurelist";
      }
    }
    return null;
  }

  // Everything after the first colon, possibly empty; for example, packagelist:all gives all.
  private String getOsgiFeatureParameters() {
    if ((this.osgiFeatureArgs != null) && (this.osgiFeatureArgs.indexOf(":") != -1)) {
      return this.osgiFeatureArgs.substring(this.osgiFeatureArgs.indexOf(":") + 1);
    }
    return null;
  }

  // The parameter all, in any case, means every Wm-prefixed package folder of the instance;
  // otherwise it is split on commas. Returns null when the parameter is empty, or with all when
  // the packages folder is missing or empty, and callers treat null as nothing to do.
  private Set<File> getValidPackagePropFileList() {
    Set validPackageList = null;
    List<String> packageList = null;
    String packageListString = getOsgiFeatureParameters();
    if ((packageListString != null) && (packageListString.equalsIgnoreCase("all")))
      packageList = getInstancePackageList();
    else if ((packageListString != null) && (!packageListString.isEmpty())) {
      packageList = Arrays.asList(packageListString.split(","));
    }
    if (packageList != null) {
      validPackageList = new HashSet();
      for (String packageName : packageList) {
        List<File> packagePropFiles = getPackagePropFiles(packageName);
        if ((packagePropFiles != null) && (packagePropFiles.size() > 0))
          for (File propFile : packagePropFiles)
            validPackageList.add(propFile);
        else
          logDebug("Could no find properties file for package: " + packageName);
      }
    }
    return validPackageList;
  }

  private List<String> getInstancePackageList()
  {
    List packagesDirList = null;
    // Lists direct subfolders of instances/<instance>/packages whose names start with Wm; returns
    // null if that folder is missing or empty.
    File packagesDir = new File(getIntegrationServerCurInstanceDir(), "packages");
    if ((packagesDir.exists()) && (packagesDir.isDirectory())) {
      File[] listFiles = packagesDir.listFiles();
      if ((listFiles != null) && (listFiles.length > 0)) {
        packagesDirList = new ArrayList();
        for (File curPackage : listFiles)
          if ((curPackage.isDirectory()) && (curPackage.getName().startsWith("Wm")))
            packagesDirList.add(curPackage.getName());
      }
    }
    return packagesDirList;
  }

  // Matches by the prefix <package>_ among .properties files in the features folder, so WmFoo
  // matches WmFoo_core.properties but not WmFooBar.properties. Returns null when the folder has no
  // .properties files, and an empty list when none match.
  private List<File> getPackagePropFiles(String packageName) {
    File[] propFiles = getFeaturePropFiles(getIntegrationServerFeaturesDir());
    List packagePropFiles = null;
    if ((propFiles != null) && (propFiles.length > 0)) {
      packagePropFiles = new ArrayList();
      for (File curPropFile : propFiles)
        if (curPropFile.getName().startsWith(packageName + "_"))
          packagePropFiles.add(curPropFile);
    }
    return packagePropFiles;
  }

  // Log helpers write at fixed DebugLog levels: 16 for debug, 15 for info, 12 for errors. Every
  // message passes through messageWrapper, and since getResourceString returns the key unchanged,
  // the text is logged as written.
  private void logDebug(String msgKey, Object[] args)
  {
    DebugLog.debug(16, messageWrapper(msgKey, args));
  }
  private void logInfo(String msgKey, Object[] args) {
    DebugLog.debug(15, messageWrapper(msgKey));
  }
  private void logError(String msgKey, Object[] args) {
    DebugLog.debug(12, messageWrapper(msgKey, args));
  }
  private void logError(String msgKey, Throwable ex) {
    DebugLog.debug(12, messageWrapper(msgKey));
    DebugLog.printStackTrace(12, ex);
  }

  private void logError(Throwable ex) {
    DebugLog.printStackTrace(12, ex);
  }

  // With arguments, the text is used as a MessageFormat pattern, so {0}-style placeholders are
  // filled and single quotes act as quoting.
  private String messageWrapper(String msgKey, Object[] args) {
    String msg = getResourceString(msgKey);
    return MessageFormat.format(msg, args);
  }

  private void logDebug(String msgKey)
  {
    DebugLog.debug(16, messageWrapper(msgKey));
  }
  private void logInfo(String msgKey) {
    DebugLog.debug(15, messageWrapper(msgKey));
  }
  private void logError(String msgKey) {
    DebugLog.debug(12, messageWrapper(msgKey));
  }
  private String messageWrapper(String msgKey) {
    return getResourceString(msgKey);
  }

  private String getResourceString(String key) {
    return key;
  }

	// Inserts the custom file into the file list of the log4j setting. A quoted value
	// -Dlog4j.configurationFile="a.properties" becomes
	// -Dlog4j.configurationFile="a.properties,.tc.custom.log4j2.properties", the new name going
	// inside the last quote. An unquoted value, or one whose only quote is at position 0, simply
	// gets ",.tc.custom.log4j2.properties" appended.
	private String makeNewLog4jValue(String currentLog4jValue, String tcConfigFile) {
		StringBuilder sb = new StringBuilder();
		int quoteIndex = currentLog4jValue.lastIndexOf("\"");
		if (quoteIndex > 0) {
    	sb.append(currentLog4jValue.substring(0, quoteIndex));
			sb.append(",");
			sb.append(tcConfigFile);
			sb.append("\"");
		} else {
			sb.append(currentLog4jValue);
			sb.append(",");
			sb.append(tcConfigFile);
		}
		return sb.toString();
	}

	// Returns the first key found whose value starts with -Dlog4j.configurationFile=, or null if
	// none; stringPropertyNames has no defined order, so with several such entries any one may be
	// chosen.
	private String getLog4j2KeyFromProperties(Properties wrapperProps) {
		String log4j2Key = null;

		Set<String> keys = wrapperProps.stringPropertyNames();
		for (String key : keys) {
			if (wrapperProps.getProperty(key) != null && wrapperProps.getProperty(key).startsWith("-Dlog4j.configurationFile=")) {
			log4j2Key = key;
			break;
			}
		}
		return log4j2Key;
	}
  // Requires exactly 8 arguments; otherwise it prints each argument to stderr and exits with 2.
  // The action at index 5 is matched ignoring case against the four names, and an unknown action
  // does nothing after logging. Any exception or error prints its stack trace and exits with 1;
  // success returns without calling System.exit.
  public static void main(String[] args) throws Exception {
    try {
      if (args.length == 8) {
        ProfileManager profileManager = new ProfileManager(args);
        String action = args[5].trim();
        profileManager.logInfo("Executing Profile Manager " + action);

        if ("setupProfile".equalsIgnoreCase(action))
          profileManager.setupProfile();
        else if ("cleanupProfile".equalsIgnoreCase(action))
          profileManager.cleanupProfile();
            else if ("installOsgiFeature".equalsIgnoreCase(action))
              profileManager.setupInstallFeature();
            else if ("uninstallOsgiFeature".equalsIgnoreCase(action)) {
                  profileManager.setupUninstallFeature();
            }
      }
      else {
        System.err.println("Profile Manager requires Instance Name, Platform Install Directory, JMX Port, Profile Debug and Service Name Index as arguments.\nMust be 8 args, was: " + args.length);

        int i = 0;
        for (String arg : args) {
          System.err.println(String.format("arg[%s]= %s", i++, arg));
        }

        System.exit(2);
      }
    } catch (Throwable exception) {
      System.err.println("Failed to complete profile operations.");
      exception.printStackTrace(System.err);
      System.exit(1);
    }
  }

}
