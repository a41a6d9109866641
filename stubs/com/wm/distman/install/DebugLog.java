// Stand-in for the installer's debug log (com.wm.distman.install.DebugLog): not the installer's code.
package com.wm.distman.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DebugLog {
	private static boolean debugToOut;
	private static File debugLogFile;
	private static int debugLevel = 15;

	public static void setDebugToOut(boolean toOut) {
		debugToOut = toOut;
	}

	public static void setDebugLogFile(File file) {
		debugLogFile = file;
	}

	public static void setDebugLevel(int level) {
		debugLevel = level;
	}

	public static synchronized void debug(int level, String msg) {
		if (level > debugLevel)
			return;
		if (debugToOut)
			System.out.println(msg);
		if (debugLogFile != null) {
			try (FileWriter w = new FileWriter(debugLogFile, true)) {
				w.write(msg + System.lineSeparator());
			} catch (IOException e) {
				System.err.println("Cannot write " + debugLogFile + ": " + e.getMessage());
			}
		}
	}

	public static void printStackTrace(int level, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		debug(level, sw.toString());
	}
}
