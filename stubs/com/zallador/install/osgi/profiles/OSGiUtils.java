// Stand-in for the OSGi platform's profile utilities and service wrapper tools: not the platform's code.
// Instances are registered in <install dir>/profiles/instances.properties; repositories are folders of
// <install dir>/repositories that nothing checks.
package com.zallador.install.osgi.profiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import com.wm.distman.install.DebugLog;

public class OSGiUtils implements IOSGiUtils, ITanukiWrapper {
	private final File installDir;

	OSGiUtils(File installDir) {
		this.installDir = installDir;
	}

	static Properties load(File file) throws IOException {
		Properties props = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	static void store(Properties props, File file) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
	}

	private File instancesFile() {
		return new File(new File(installDir, "profiles"), "instances.properties");
	}

	private File repository(String name) {
		return new File(new File(installDir, "repositories"), name);
	}

	public boolean registerInstance(String product, String instance, String profile) throws IOException {
		Properties instances = load(instancesFile());
		instances.setProperty(product + "." + instance, profile);
		store(instances, instancesFile());
		return true;
	}

	public boolean unRegisterInstance(String product, String instance) throws IOException {
		Properties instances = load(instancesFile());
		if (instances.remove(product + "." + instance) == null)
			return false;
		store(instances, instancesFile());
		return true;
	}

	public File[] collectDependentRepositories(String product, boolean b1, boolean b2) throws OSGiException {
		return new File[] { repository(product) };
	}

	public File[] collectDependentMetadataRepositories(String product, boolean b, IOSGiProfile.ProfileType type) {
		return new File[] { repository(product) };
	}

	public File getPlatformArtifactsRepository() {
		return repository("platform");
	}

	public File getPlatformMetadataRepository(IOSGiProfile.ProfileType type) {
		return repository("platform-" + type.name().toLowerCase());
	}

	public IOSGiPortsEnv getPortsEnv() {
		return new PortsEnv();
	}

	/** The stand-in has no environment to read the ports from. */
	public IOSGiPortsEnv checkPortsFromEnv(IOSGiPortsEnv env, String profileName) {
		return env;
	}

	public void setCustomSetEnv(IOSGiProfile profile, String name, String value) throws IOException {
		File file = new File(profile.getBinDir(), "custom_setenv.properties");
		Properties env = load(file);
		env.setProperty(name, value);
		store(env, file);
	}

	public void copyTanukiLicense(InputStream license, IOSGiProfile profile) throws IOException {
		if (license != null)
			Files.copy(license, new File(profile.getConfigDir(), "wrapper-license.conf").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
	}

	/** Stands in for the Windows service manager. */
	public boolean registerWindowsService(IOSGiProfile profile) {
		OSGiProfile p = (OSGiProfile) profile;
		DebugLog.debug(15, "Registered Windows service " + p.getProperty("service.name") + ": "
				+ p.getProperty("service.displayName"));
		return true;
	}

	static class PortsEnv implements IOSGiPortsEnv {
		private final Map<Ports, Integer> ports = new EnumMap<Ports, Integer>(Ports.class);

		public void addPort(Ports key, int port) {
			ports.put(key, port);
		}

		public int getPort(Ports key) {
			Integer port = ports.get(key);
			return port == null ? 0 : port;
		}

		public void setPort(Ports key, int port) {
			ports.put(key, port);
		}

		public boolean isChanged(Ports key) {
			return false;
		}
	}
}
