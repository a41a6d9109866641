// Stand-in for the OSGi platform's profile, which is its own properties: not the platform's code.
// It writes configuration/config.ini, configuration/wrapper.conf and the JMX connector's port file.
package com.zallador.install.osgi.profiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class OSGiProfile implements IOSGiProfile, IOSGiProperties {
	private static final String FEATURES = "installed.features";
	private static final String BOOTDELEGATION = "org.osgi.framework.bootdelegation";

	private final File dir;
	private final Properties props = new Properties();
	private int jmxPort;

	OSGiProfile(File dir) {
		this.dir = dir;
	}

	String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getName() {
		return dir.getName();
	}

	public File getConfigDir() {
		return new File(dir, "configuration");
	}

	public File getBinDir() {
		return new File(dir, "bin");
	}

	public IOSGiProperties getProperties() {
		return this;
	}

	public void setProperty(String key, String value) {
		if (value != null)
			props.setProperty(key, value);
	}

	public void removeProperty(String key) {
		props.remove(key);
	}

	public void setProductName(String name) {
		setProperty("product.name", name);
	}

	public void setProductDisplayName(String name) {
		setProperty("product.displayName", name);
	}

	public void setInstallService(boolean install) {
		setProperty("service.install", String.valueOf(install));
	}

	public void setDefaultServiceName(String name) {
		setProperty("service.name", name);
	}

	public void setDefaultServiceDisplayName(String name) {
		setProperty("service.displayName", name);
	}

	public void setServiceDescription(String description) {
		setProperty("service.description", description);
	}

	public void calculateServiceID(String prettyVersion, String version, String instance) {
		setProperty("service.name", props.getProperty("service.name") + version + "_" + instance);
	}

	public void setConsolePort(String port) {
		setProperty("osgi.console", port);
	}

	public void setWorkDir(String workDir) {
		setProperty("work.dir", workDir);
	}

	public void enableJAAS() {
		setProperty("jaas.enabled", "true");
	}

	public void setBootdelegationPackages(String[] packages, boolean add) {
		String list = String.join(",", packages);
		String old = props.getProperty(BOOTDELEGATION);
		setProperty(BOOTDELEGATION, add && old != null ? old + "," + list : list);
	}

	public void manageJMXDynamicConfiguration(int port) {
		jmxPort = port;
	}

	public void installMainFeature(ProfileType type, String[] features, File[] artifactRepos, File[] metadataRepos) {
		getConfigDir().mkdirs();
		getBinDir().mkdirs();
		setProperty(FEATURES, String.join(",", features));
	}

	public void storeConfiguration() throws IOException {
		OSGiUtils.store(props, new File(getConfigDir(), "config.ini"));
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(getConfigDir(), "wrapper.conf")), "UTF-8")) {
			w.write("wrapper.ntservice.name=" + props.getProperty("service.name")
					+ "\nwrapper.ntservice.displayname=" + props.getProperty("service.displayName")
					+ "\nwrapper.app.parameter.1=osgi.launcher.Main\nwrapper.app.parameter.2=0"
					+ "\nwrapper.java.classpath.1=" + new File(getBinDir(), "osgi-launcher.jar").getPath()
					+ "\nwrapper.java.additional.1=-Dlog4j.configurationFile="
					+ new File(getConfigDir(), "log4j2.properties").getPath() + "\n");
		}
		if (jmxPort > 0) {
			File loader = new File(getConfigDir(), "com.zallador.platform.config.propsloader");
			loader.mkdirs();
			Properties jmx = new Properties();
			jmx.setProperty("port", String.valueOf(jmxPort));
			OSGiUtils.store(jmx, new File(loader, "com.zallador.jmx.connector.pid.properties"));
		}
	}

	public void loadConfiguration() throws IOException {
		File ini = new File(getConfigDir(), "config.ini");
		if (ini.exists()) {
			props.clear();
			props.putAll(OSGiUtils.load(ini));
		}
	}

	public boolean installFeatures(String[] ids, File[] artifactRepos, File[] metadataRepos, boolean b) throws IOException {
		return changeFeatures(ids, true);
	}

	public boolean uninstallFeatures(String[] ids, File[] artifactRepos, File[] metadataRepos, boolean b) throws IOException {
		return changeFeatures(ids, false);
	}

	private boolean changeFeatures(String[] ids, boolean add) throws IOException {
		if (!new File(getConfigDir(), "config.ini").exists())
			return false;
		Set<String> features = new LinkedHashSet<String>(Arrays.asList(props.getProperty(FEATURES, "").split(",")));
		features.remove("");
		if (add)
			features.addAll(Arrays.asList(ids));
		else
			features.removeAll(Arrays.asList(ids));
		setProperty(FEATURES, String.join(",", features));
		storeConfiguration();
		return true;
	}
}
