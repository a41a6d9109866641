// Stand-in for the installer's utilities (com.zallador.distman.utils.InstallerUtils): not the installer's code.
package com.zallador.distman.utils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import com.wm.distman.install.InstallerAccessIntrospection;

public class InstallerUtils {
	/** A product is installed when <install dir>/install/products/<product> exists. */
	public static File[] findLocalProducts(InstallerAccessIntrospection access, String product, boolean b1, boolean b2) {
		File dir = new File(new File(new File(access.getInstallDir(), "install"), "products"), product);
		return dir.exists() ? new File[] { dir } : null;
	}

	/** Negative when the port is out of range, positive when it is in use, 0 when it is free. */
	public static synchronized int validatePort(int port) {
		if (port < 1 || port > 65535)
			return -1;
		// the JDK's socket options fail under a pretended os.name such as -Dos.name="Windows 10"
		String osName = System.getProperty("os.name");
		System.setProperty("os.name", "stand-in");
		try (ServerSocket s = new ServerSocket(port)) {
			return 0;
		} catch (IOException e) {
			return 1;
		} finally {
			System.setProperty("os.name", osName);
		}
	}
}
