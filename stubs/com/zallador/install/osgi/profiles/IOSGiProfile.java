// Stand-in for the OSGi platform's profile interface: not the platform's code.
package com.zallador.install.osgi.profiles;

import java.io.File;
import java.io.IOException;

public interface IOSGiProfile {
	enum ProfileType {
		MINIMAL, CORE;

		/** The type's base feature id. */
		public String getProfileFeature() {
			return "osgi.profile." + name().toLowerCase();
		}
	}

	String getName();

	File getConfigDir();

	File getBinDir();

	IOSGiProperties getProperties();

	void installMainFeature(ProfileType type, String[] features, File[] artifactRepos, File[] metadataRepos)
			throws IOException;

	void storeConfiguration() throws IOException;

	void loadConfiguration() throws IOException;

	boolean installFeatures(String[] ids, File[] artifactRepos, File[] metadataRepos, boolean b) throws IOException;

	boolean uninstallFeatures(String[] ids, File[] artifactRepos, File[] metadataRepos, boolean b) throws IOException;
}
