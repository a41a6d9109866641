// Stand-in for the OSGi platform's profile properties interface: not the platform's code.
package com.zallador.install.osgi.profiles;

public interface IOSGiProperties {
	void setProperty(String key, String value);

	void removeProperty(String key);

	void setProductName(String name);

	void setProductDisplayName(String name);

	void setInstallService(boolean install);

	void setDefaultServiceName(String name);

	void setDefaultServiceDisplayName(String name);

	void setServiceDescription(String description);

	void calculateServiceID(String prettyVersion, String version, String instance);

	void setConsolePort(String port);

	void setWorkDir(String dir);

	void enableJAAS();

	void setBootdelegationPackages(String[] packages, boolean add);

	void manageJMXDynamicConfiguration(int port);
}
