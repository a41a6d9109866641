// Stand-in for the OSGi platform's profile factory: not the platform's code.
package com.zallador.install.osgi.profiles;

import java.io.File;

import com.wm.distman.install.InstallerAccessIntrospection;

public class OSGiProfilesFactory {
	/** Profile name lives in <install dir>/profiles/name. */
	public static IOSGiProfile newProfileInstance(InstallerAccessIntrospection access, String name) {
		return new OSGiProfile(new File(new File(access.getInstallDir(), "profiles"), name));
	}

	public static IOSGiUtils getOSGiUtils(InstallerAccessIntrospection access) {
		return new OSGiUtils(new File(access.getInstallDir()));
	}

	public static ITanukiWrapper getTanukiWrapperTools(InstallerAccessIntrospection access) {
		return new OSGiUtils(new File(access.getInstallDir()));
	}
}
