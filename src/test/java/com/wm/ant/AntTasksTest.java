/*
 * Drives the Ant tasks end to end: the tests lay out files in a temporary folder, run a target of
 * example/build.xml with user properties that point at them, and check the files the target leaves
 * behind. The audit target rewrites log destination URIs in an AuditConfig.xml. The sync targets
 * copy locale entries from a root into an instance, or delete the ones the root lacks. The last
 * test checks the BuildException messages for bad input.
 */
package com.wm.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the tasks through the targets of example/build.xml. */
public class AntTasksTest {
	/**
	 * Gives each test a fresh folder that is deleted after it, so tests do not share files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a new Project on every call, so no property or target state carries over between
	 * runs. props must come in key, value pairs: with an odd count, props[i + 1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void run(String target, String... props) {
		Project project = new Project();
		// init defines Ant's built-in tasks and types, and it must run before the build file is
		// configured and its targets use them.
		project.init();
		// User properties are set before the build file is read, so they win over any property the
		// file defines under the same name.
		for (int i = 0; i < props.length; i += 2)
			project.setUserProperty(props[i], props[i + 1]);
		// The path is relative to the working directory, so the tests must run from the folder
		// that holds example.
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		project.executeTarget(target);
	}

	private File write(String path, String text) throws IOException {
		File f = new File(tmp.getRoot(), path);
		// Creates missing parent folders, so a nested path such as root/WmA/lib/foo.jar is written
		// in one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Writes auditing/AuditConfig.xml with three destinations. FailedAuditLog and AuditFSDest get
	 * the given URIs, while Other points at a path without an /opt/wm/ segment.
	 */
	private File auditConfig(String failedUri, String fsUri) throws IOException {
		return write("auditing/AuditConfig.xml", "<auditConfig><logDestinations>"
				+ "<logDestination><name>FailedAuditLog</name><uri>" + failedUri + "</uri></logDestination>"
				+ "<logDestination><name>AuditFSDest</name><uri>" + fsUri + "</uri></logDestination>"
				+ "<logDestination><name>Other</name><uri>file:/opt/IntegrationServer/other</uri></logDestination>"
				+ "</logDestinations></auditConfig>");
	}

	@Test
	public void auditConfigIsRewrittenForDocker() throws IOException {
		File cfg = auditConfig("file:/opt/wm/IntegrationServer/logs/failed.log", "fsq:/opt/wm/IntegrationServer/audit");
		// audit.dir is the folder holding the config file. With docker.root sag, /opt/wm/ in the
		// two named destinations becomes /sag/: for example,
		// file:/opt/wm/IntegrationServer/logs/failed.log turns into
		// file:/sag/IntegrationServer/logs/failed.log.
		run("audit-docker", "docker.root", "sag", "audit.dir", cfg.getParent());
		String xml = read(cfg);
		// The whole XML is the assertion message, so a failure shows what the target wrote.
		assertTrue(xml, xml.contains("<uri>file:/sag/IntegrationServer/logs/failed.log</uri>"));
		assertTrue(xml, xml.contains("<uri>fsq:/sag/IntegrationServer/audit</uri>"));
		// Other has no /opt/wm/ segment and must come through unchanged.
		assertTrue(xml, xml.contains("<uri>file:/opt/IntegrationServer/other</uri>"));
	}

	@Test
	public void syncInstallCopiesMissingLocaleEntries() throws IOException {
		write("root/WmA/de/msg.txt", "de");
		write("root/WmA/fr/msg.txt", "fr");
		write("root/WmA/lib/foo_de.jar", "jar");
		write("root/WmA/lib/foo.jar", "jar");
		write("root/WmA/a_ja.properties", "p");
		write("root/WmA/a.txt", "t");
		write("root/WmNot/n.properties", "n");
		// keep.txt makes WmA exist in the instance, while WmNot exists only in the root.
		write("inst/WmA/lib/keep.txt", "k");
		run("sync-install", "root.dir", tmp.getRoot() + "/root", "instance.dir", tmp.getRoot() + "/inst");
		File pkg = new File(tmp.getRoot(), "inst/WmA");
		// The de folder and the entries with a _de or _ja suffix are expected to be copied. The fr
		// folder and entries without a suffix are not, and no package that the instance lacks is
		// created.
		assertEquals("de", read(new File(pkg, "de/msg.txt")));
		assertFalse(new File(pkg, "fr/msg.txt").exists());
		assertTrue(new File(pkg, "lib/foo_de.jar").exists());
		assertFalse(new File(pkg, "lib/foo.jar").exists());
		assertTrue(new File(pkg, "a_ja.properties").exists());
		assertFalse(new File(pkg, "a.txt").exists());
		assertFalse(new File(tmp.getRoot(), "inst/WmNot").exists());
	}

	@Test
	public void syncUninstallDeletesEntriesTheRootLacks() throws IOException {
		write("root/WmA/de/msg.txt", "de");
		write("root/WmA/a_de.properties", "p");
		write("inst/WmA/de/msg.txt", "de");
		write("inst/WmA/a_de.properties", "p");
		write("inst/WmA/ja/msg.txt", "ja");
		write("inst/WmA/b_de.properties", "p");
		write("inst/WmA/lib/bar_ja.jar", "jar");
		write("inst/WmA/lib/bar.jar", "jar");
		write("inst/WmA/b.txt", "t");
		// Root and instance are passed as absolute paths under the temporary folder.
		run("sync-uninstall", "root.dir", tmp.getRoot() + "/root", "instance.dir", tmp.getRoot() + "/inst");
		File pkg = new File(tmp.getRoot(), "inst/WmA");
		// Entries the root also holds stay. Locale entries the root lacks are deleted, including
		// b_de.properties even though the root holds other de entries. Entries without a locale
		// suffix, bar.jar and b.txt, are kept.
		assertTrue(new File(pkg, "de/msg.txt").exists());
		assertTrue(new File(pkg, "a_de.properties").exists());
		assertFalse(new File(pkg, "ja").exists());
		assertFalse(new File(pkg, "b_de.properties").exists());
		assertFalse(new File(pkg, "lib/bar_ja.jar").exists());
		assertTrue(new File(pkg, "lib/bar.jar").exists());
		assertTrue(new File(pkg, "b.txt").exists());
	}

	/**
	 * Only BuildException is caught: the AssertionError from fail and any other exception escape
	 * and fail the test. The message check is a substring match.
	 */
	private static void assertFails(String message, Runnable job) {
		try {
			job.run();
			fail("expected: " + message);
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void rulesAndErrorPaths() throws IOException {
		// A failed log outside /opt/wm must keep its URI through the same rewrite.
		final File cfg = auditConfig("file:/var/log/failed.log", "fsq:/opt/wm/IntegrationServer/audit");
		run("audit-docker", "docker.root", "sag", "audit.dir", cfg.getParent());
		assertTrue(read(cfg).contains("<uri>file:/var/log/failed.log</uri>"));
		// An empty docker.root must stop the target with this message.
		assertFails("missing Docker root directory name", () -> run("audit-docker", "docker.root", "", "audit.dir", cfg.getParent()));

		final String root = tmp.newFolder("root").getPath();
		// An empty root.dir fails with its own message, even though the instance folder given
		// exists.
		assertFails("Missing root directory name", () -> run("sync-install", "root.dir", "", "instance.dir", root));
		// A missing instance folder is reported with its full path, here the root followed by
		// /none.
		assertFails("Instance directory:" + root + "/none, does not exist",
				() -> run("sync-uninstall", "root.dir", root, "instance.dir", root + "/none"));
		// Configures the task directly, with one locale and no file extension, and expects execute
		// to fail with this message.
		assertFails("Missing File Extensions", () -> {
			SyncISInstance task = new SyncISInstance();
			task.setProject(new Project());
			task.setRootDir(root);
			task.setInstanceDir(root);
			task.createLocaleExtension().setLocale("_de");
			task.execute();
		});
	}
}
