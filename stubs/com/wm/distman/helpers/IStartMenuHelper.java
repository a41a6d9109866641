// Stand-in for the installer's Start Menu helper interface (com.wm.distman.helpers.IStartMenuHelper): not the installer's code.
package com.wm.distman.helpers;

import java.io.IOException;

public interface IStartMenuHelper {
	boolean folderExists(int folderId, String folder);

	void createFolder(int folderId, String folder);

	boolean shortcutExists(int folderId, String folder, String name);

	void createShortcut(int folderId, String folder, String name, String target, String args, String icon,
			int iconId, String workDir, String description) throws IOException;

	void deleteShortcut(int folderId, String folder, String name);

	void deleteFolderRecursive(int folderId, String folder, boolean onlyEmpty);
}
