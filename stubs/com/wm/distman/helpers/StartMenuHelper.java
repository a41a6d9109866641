// Stand-in for the installer's Windows Start Menu: not the installer's code. The Windows folder id is ignored:
// a folder is a directory under the start menu root, a shortcut a file <name>.lnk of key=value lines.
package com.wm.distman.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class StartMenuHelper implements IStartMenuHelper {
	private final File root;

	public StartMenuHelper(File root) {
		this.root = root;
	}

	public boolean folderExists(int folderId, String folder) {
		return new File(root, folder).isDirectory();
	}

	public void createFolder(int folderId, String folder) {
		new File(root, folder).mkdirs();
	}

	public boolean shortcutExists(int folderId, String folder, String name) {
		return new File(new File(root, folder), name + ".lnk").isFile();
	}

	public void createShortcut(int folderId, String folder, String name, String target, String args, String icon,
			int iconId, String workDir, String description) throws IOException {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(new File(root, folder), name + ".lnk")), "UTF-8")) {
			w.write("target=" + target + "\narguments=" + args + "\nicon=" + icon + "," + iconId
					+ "\nworkingDir=" + workDir + "\ndescription=" + description + "\n");
		}
	}

	public void deleteShortcut(int folderId, String folder, String name) {
		new File(new File(root, folder), name + ".lnk").delete();
	}

	/** Deletes the folder and its sub-folders; with onlyEmpty, only those that hold no shortcut. */
	public void deleteFolderRecursive(int folderId, String folder, boolean onlyEmpty) {
		delete(new File(root, folder), onlyEmpty);
	}

	private static boolean delete(File dir, boolean onlyEmpty) {
		boolean empty = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				empty &= f.isDirectory() ? delete(f, onlyEmpty) : !onlyEmpty && f.delete();
			}
		}
		return empty && dir.delete();
	}
}
