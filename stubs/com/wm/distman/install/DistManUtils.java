// Stand-in for the installer's platform and message helpers (com.wm.distman.install.DistManUtils): not the installer's code.
package com.wm.distman.install;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DistManUtils {
	public static boolean isAnyWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isAIX() {
		return "AIX".equals(System.getProperty("os.name"));
	}

	public static String msg(ResourceBundle bundle, String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
