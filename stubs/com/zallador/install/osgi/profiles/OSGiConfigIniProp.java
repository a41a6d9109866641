// Stand-in for the OSGi platform's config.ini keys: not the platform's code.
package com.zallador.install.osgi.profiles;

public enum OSGiConfigIniProp {
	CONFIG_ROOT("osgi.configuration.area");

	private final String key;

	OSGiConfigIniProp(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
