/*
 * Copies or deletes locale-specific entries so that an instance's package tree matches a root
 * package tree. execute validates the attributes, then pairs each package directory found in both
 * trees and passes the pair to checkForSync, which recurses through subdirectories. In install
 * mode, entries are copied from the root into the instance. In uninstall mode, the arguments are
 * swapped, so instance entries with no counterpart in the root are deleted. Directories are chosen
 * by isLPDirectory and files by isSelectedExtension, and counters on the task record what was
 * added or deleted.
 */
package com.wm.ant;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task to synchronize an IntegrationServer instance's packages with a
 * root package directory.
 * 
 * In install mode, locale directories and files with selected extensions that
 * are missing from the instance are copied from the root directory.
 * 
 * In uninstall mode, such entries of the instance that are missing from the
 * root directory are deleted from the instance.
 */
public class SyncISInstance extends Task {
	private String rootDir;

	private String instanceDir;

	/**
	 * Nested FileExtension elements; execute requires at least one.
	 */
	private Vector fileExts = new Vector();

	/**
	 * Nested LocaleExtension values such as "_de", used both as directory names without their
	 * first character and as file-name suffixes.
	 */
	private Vector localeExts = new Vector();

	/**
	 * These counters accumulate across all checkForSync calls and are reported only in the debug
	 * log.
	 */
	private int addedDirs = 0;

	private int addedFiles = 0;

	private int deletedDirs = 0;

	private int deletedFiles = 0;

	/**
	 * Set only through setProfileDebug, so setters and nested elements handled before it do not
	 * log.
	 */
	private boolean debug = false;

	private String profileDebug;
	
	private String mode = "install";

	/**
	 * Null, empty or any value other than "install" or "uninstall" falls back to "install".
	 */
	public void setMode(String mode) {
		this.mode = mode;
		if (mode == null || (mode != null && mode.length() == 0))
			this.mode = "install";

		if (!this.mode.equals("install") && !this.mode.equals("uninstall")) {
			this.mode = "install";
		}
	}
	
	public void setRootDir(String dir) {
		if (debug)
			log("rootDir:" + dir);
		this.rootDir = dir;
	}

	public void setProfileDebug(String pdebug) {
		this.profileDebug = pdebug;
		// Boolean.valueOf yields true only for "true" in any letter case; any other value,
		// including null, turns debugging off.
		this.debug = Boolean.valueOf(pdebug);
	}

	public void setInstanceDir(String dir) {
		if (debug)
			log("instanceDir:" + dir);
		this.instanceDir = dir;
	}

	public FileExtension createFileExtension() {
		FileExtension ext = new FileExtension();
		this.fileExts.add(ext);
		if (debug)
			log("createFileExtension-->");
		return ext;
	}

	public LocaleExtension createLocaleExtension() {
		LocaleExtension ext = new LocaleExtension();
		this.localeExts.add(ext);

		return ext;
	}

	public void execute() {
		if (rootDir == null || rootDir.length() == 0)
			throw new BuildException("Missing root directory name");
		if (instanceDir == null || instanceDir.length() == 0)
			throw new BuildException("Missing instance directory name");
		if (fileExts.size() == 0)
			throw new BuildException("Missing File Extensions");

		File root = new File(this.rootDir);
		if (!root.exists())
			throw new BuildException("Root directory:" + rootDir
					+ ", does not exist");

		File instance = new File(this.instanceDir);
		if (!instance.exists())
			throw new BuildException("Instance directory:" + instanceDir
					+ ", does not exist");

		if (debug)
			log("Synchronizing instance " + instanceDir);

		File[] pkgDirs = root.listFiles();
		File[] insPkgDirs=instance.listFiles();
		try {
			if (this.isInstalling()){
				// Packages present only in the root are skipped, so install never creates a
				// package the instance lacks.
				for (File f : pkgDirs) {
					if (f.isDirectory()) {
						File instancePkg = new File(instance, f.getName());
						if (instancePkg.exists()) {
							this.checkForSync(f, instancePkg, true);
						} else {
							if (debug)
								log("Package " + f.getName()
										+ " not installed for this instance");
						}
					}
				}
			}
			else{//uninstalling: remove entries of the instance that are missing from the root
				// The instance package is passed as the first argument here, so checkForSync
				// deletes from the instance whatever the root package lacks.
				for(File f:insPkgDirs){
					if (f.isDirectory()){
						File rootPkg=new File(root,f.getName());
						if (rootPkg.exists()){
							this.checkForSync(f,rootPkg,false);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the task with a BuildException carrying only the message.
			throw new BuildException(e.getMessage());
		}

		if (debug)
			log("Instance Synchronized successfully: directories copied: "
					+ addedDirs + ", deleted: " + deletedDirs
					+ ", Files copied: " + addedFiles + ", deleted: "
					+ deletedFiles);

	}

	/**
	 * For each entry of root: a locale directory absent from instance is copied or deleted whole.
	 * Every other directory is recursed into, even when absent from instance. A selected file
	 * absent from instance is copied or deleted. Entries present on both sides are left unchanged.
	 * Example: with locale "_de", root/pkg/de missing from the instance is copied whole.
	 */
	private void checkForSync(File root, File instance, boolean copy)
			throws IOException {
		File[] r = root.listFiles();
		if (debug)
			log("checkForSync for copy " + copy + " : root="
					+ root.getCanonicalPath() + ", instance="
					+ instance.getCanonicalPath());

		for (File f : r) {
			File i = new File(instance, f.getName());

			if (f.isDirectory()) {
				if (!i.exists() && isLPDirectory(f)) {
					if (copy) {
						FileUtils.copyDirectory(f, i);
						addedDirs++;
					} else {
						FileUtils.deleteDirectory(f);
						deletedDirs++;
					}
				} else {
					// recurse into sub-elements
					checkForSync(f, i, copy);
				}
			} else if (f.isFile()) {
				if (isSelectedExtension(f)) {
					if (!i.exists()) {
						if (copy) {
							if (debug)
								log("checkForSync for copy " + copy
										+ " root file=" + f.getName()
										+ " missing file=" + i.getName());
							FileUtils.copyFile(f, i);
							addedFiles++;
						} else {
							if (debug)
								log("checkForSync for copy " + copy
										+ " root file=" + f.getName()
										+ " deleting file=" + i.getName());
							FileUtils.deleteQuietly(f);
							deletedFiles++;
						}
					}
				}
			}
		}
	}

	private boolean isLPDirectory(File file) {
		boolean rc = false;
		String dname = file.getName();

		Enumeration extsEnum = localeExts.elements();
		while (extsEnum.hasMoreElements()) {
			LocaleExtension ext = (LocaleExtension) extsEnum.nextElement();
			// Drops the first character, so "_de" matches a directory named "de"; the locale must
			// be set and non-empty.
			String locale = ext.getLocale().substring(1); // skip the '_'
			if (dname.equals(locale)) {
				rc = true;
				break;
			}
		}

		return rc;
	}

	private boolean isSelectedExtension(File file) {
		// The initial true survives only when no file extensions are configured, which execute
		// rejects, so during a run a file is selected only when its extension matches one of them.
		boolean rc = true;

		String fext = getExtension(file);

		if (fileExts.size() > 0) {
			rc = false;
			Enumeration extsEnum = fileExts.elements();
			while (extsEnum.hasMoreElements()) {
				FileExtension ext = (FileExtension) extsEnum.nextElement();
				if (fext.equals(ext.getExtension())) {
					rc = true;
					break;
				}
			}
			// jar and class files are only selected if their name ends with a locale extension
			if (rc) {
				// jar and class files must also carry a locale suffix: with "_de", "util_de.jar"
				// is kept but "util.jar" is not.
				if (fext.equals("jar") || fext.equals("class")) {
					rc = this.checkForLanguageExt(file.getName());
				}
			}
		}

		return rc;
	}

	/**
	 * Returns the text after the last dot, so "a.tar.gz" gives "gz"; a name without a dot gives
	 * "".
	 */
	private String getExtension(File file) {
		String ext = "";
		String fname = file.getName();
		int idx = fname.lastIndexOf(".");
		if (idx > -1) {
			ext = fname.substring(idx + 1);
		}

		return ext;
	}

	/**
	 * Tests whether the part of the name before the last dot ends with a locale. With "_de",
	 * "msgs_de.jar" has its dot at 7, so offset 7-3=4 and substring(4,7) is "_de", a match.
	 * "msgs.jar" gives offset 1 and compares "sgs", so it does not match.
	 */
	private boolean checkForLanguageExt(String fname) {
		boolean rc = false;
		int idx = fname.lastIndexOf(".");
		if (idx==-1)
			idx=fname.length();

		Enumeration extsEnum = localeExts.elements();
		while (extsEnum.hasMoreElements()) {
			LocaleExtension ext = (LocaleExtension) extsEnum.nextElement();
			String locale = ext.getLocale();
			int offset = idx - locale.length();
			if (offset >= 0) {
				if (fname.substring(offset, offset + locale.length())
						.equals(locale)) {
					rc = true;
					break;
				}
			}
		}

		return rc;
	}
	
	private boolean isInstalling(){
		if (this.debug) this.log("mode ="+this.mode);
		return this.mode.equals("install");
	}

	/**
	 * Declared as inner classes so their setters can read debug and log through the enclosing
	 * task.
	 */
	public class FileExtension {
		String extension;

		public void setExtension(String ext) {
			if (debug)
				log("adding File Extension:" + ext);
			extension = ext;
		}

		public String getExtension() {
			return this.extension;
		}
	}

	public class LocaleExtension {
		String locale;

		public void setLocale(String ext) {
			if (debug)
				log("adding Locale Extension:" + ext);
			locale = ext;
		}

		public String getLocale() {
			return this.locale;
		}
	}

}
