// Stand-in for the installer's access object (com.wm.distman.install.InstallerAccessIntrospection): not the installer's code.
// Its Start Menu lives under <install dir>/startmenu.
package com.wm.distman.install;

import java.io.File;

import com.wm.distman.helpers.IStartMenuHelper;
import com.wm.distman.helpers.StartMenuHelper;

public class InstallerAccessIntrospection {
	private final File installDir;

	public InstallerAccessIntrospection(File installDir, boolean unused) {
		this.installDir = installDir.getAbsoluteFile();
	}

	public String getInstallDir() {
		return installDir.getPath();
	}

	public String getStartMenuFolder() {
		return installDir.getName();
	}

	public IStartMenuHelper createStartMenuHelper() {
		return new StartMenuHelper(new File(installDir, "startmenu"));
	}

	public boolean isFeatureEnabled(String feature) {
		return "executeStartMenuBatch".equals(feature);
	}

	public void executeStartMenuBatch() {
		// the helper writes at once: nothing is left to do
	}
}
