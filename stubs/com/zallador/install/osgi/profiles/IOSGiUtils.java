// Stand-in for the OSGi platform's profile utilities interface: not the platform's code.
package com.zallador.install.osgi.profiles;

import java.io.File;
import java.io.IOException;

public interface IOSGiUtils {
	boolean registerInstance(String product, String instance, String profile) throws IOException;

	boolean unRegisterInstance(String product, String instance) throws IOException;

	File[] collectDependentRepositories(String product, boolean b1, boolean b2) throws OSGiException;

	File[] collectDependentMetadataRepositories(String product, boolean b, IOSGiProfile.ProfileType type);

	File getPlatformArtifactsRepository();

	File getPlatformMetadataRepository(IOSGiProfile.ProfileType type);

	IOSGiPortsEnv getPortsEnv();

	IOSGiPortsEnv checkPortsFromEnv(IOSGiPortsEnv env, String profileName);

	void setCustomSetEnv(IOSGiProfile profile, String name, String value) throws IOException;
}
