/*
 * Checks ProfileManager's profile actions against installer and OSGi classes that keep the start
 * menu, profiles, registrations and repositories as plain files under a temporary install dir.
 * Before each test, layOut writes an instance named one with packages WmA and Other, four feature
 * files, and a free JMX port. Each test first runs setupProfile and then reads back what was
 * written: config.ini, the JMX port file, custom_wrapper.conf, custom_setenv.properties and
 * instances.properties. The feature tests check installed.features in config.ini after later
 * install and uninstall actions.
 */
package com.zallador.is.osgi.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs ProfileManager's actions with the 8 arguments that main hands on, on the stand-ins, in a temporary install dir. */
public class ProfileManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * installDir is the temporary root itself, and jmxPort is picked in layOut and passed as the
	 * third argument.
	 */
	private File installDir;
	private int jmxPort;

	@Before
	public void layOut() throws IOException {
		installDir = tmp.getRoot();
		// Template that the test expects to be copied into the profile's custom_wrapper.conf with
		// its console title kept.
		write("IntegrationServer/instances/custom_wrapper.conf.template", "wrapper.console.title=IS\n");
		// Instance one holds the packages WmA and Other, each marked by an empty manifest.v3.
		write("IntegrationServer/instances/one/packages/WmA/manifest.v3", "");
		write("IntegrationServer/instances/one/packages/Other/manifest.v3", "");
		// Each feature file pairs a productName with a featureId. broken.properties names a
		// product but has no featureId, and b.feature.properties adds profiletype=CORE.
		write("IntegrationServer/features/WmA_1.properties", "productName=WmA\nfeatureId=a.feature\n");
		write("IntegrationServer/features/Other_1.properties", "productName=Other\nfeatureId=other.feature\n");
		write("IntegrationServer/features/b.feature.properties", "productName=WmB\nfeatureId=b.feature\nprofiletype=CORE\n");
		write("IntegrationServer/features/broken.properties", "productName=WmC\n");
		// Binding port 0 lets the system pick a free port. The socket is closed again so the
		// manager finds the port unused.
		try (ServerSocket s = new ServerSocket(0)) {
			jmxPort = s.getLocalPort();
		}
	}

	private File write(String path, String text) throws IOException {
		File f = new File(installDir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * The arguments, in order, are the instance, the install dir, the JMX port, two fixed values,
	 * the action, another fixed value, and the feature selector, such as packagelist:all or
	 * featurelist:b.feature.
	 */
	private ProfileManager manager(String instance, String action, String features) {
		return new ProfileManager(new String[] { instance, installDir.getPath(), String.valueOf(jmxPort), "false", "0",
				action, "5555", features });
	}

	private Properties load(String path) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(installDir, path))) {
			props.load(in);
		}
		return props;
	}

	/**
	 * Wraps the comma list in commas so that contains(",x,") matches whole ids only. For example,
	 * installed.features a.feature,b gives ",a.feature,b,", in which ",a," is not found.
	 */
	private String features(String instance) throws IOException {
		return "," + load("profiles/IS_" + instance + "/configuration/config.ini").getProperty("installed.features") + ",";
	}

	@Test
	public void setupProfileWritesTheProfile() throws Exception {
		// With install/products/integrationServer present the product is integrationServer.
		// cleanupProfileUnregistersTheInstance leaves this folder out and registers under PIECore
		// instead.
		new File(installDir, "install/products/integrationServer").mkdirs();
		manager("one", "setupProfile", "packagelist:all").setupProfile();
		String home = new File(installDir, "IntegrationServer/instances/one").getAbsolutePath();
		Properties ini = load("profiles/IS_one/configuration/config.ini");
		assertEquals("integrationServer", ini.getProperty("product.name"));
		assertEquals("sagis1011_one", ini.getProperty("service.name"));
		assertTrue(ini.getProperty("service.displayName").endsWith(" (one)"));
		// Only the tail is checked: portsInUseMoveOn shows that 8045 becomes 8145 when it is
		// taken, and both end in 45.
		assertTrue(ini.getProperty("osgi.console").endsWith("45"));
		assertEquals(home, ini.getProperty("watt.server.homeDir"));
		assertEquals(home + "/bin/ini.cnf", ini.getProperty("watt.server.ini"));
		assertEquals(home + "/config/is_jaas.cnf", ini.getProperty("java.security.auth.login.config"));
		assertTrue(ini.getProperty("osgi.debug").endsWith("IS_one/bin/.options"));
		// The bootdelegation list must hold exactly these two entries, in this order.
		assertEquals("sun.security.provider,sun.security.provider.*", ini.getProperty("org.osgi.framework.bootdelegation"));
		assertEquals(String.valueOf(jmxPort), load("profiles/IS_one/configuration/com.zallador.platform.config.propsloader/"
				+ "com.zallador.jmx.connector.pid.properties").getProperty("port"));
		assertTrue(new File(installDir, "profiles/IS_one/configuration/PlatformManager/cplm.xml").isFile());
		// USE_WRAPPER goes to bin/custom_setenv.properties, not to config.ini.
		assertEquals("yes", load("profiles/IS_one/bin/custom_setenv.properties").getProperty("USE_WRAPPER"));
		// custom_wrapper.conf keeps the template's line and adds the service, working dir, Java
		// option, classpath and library path entries checked below.
		Properties custom = load("profiles/IS_one/configuration/custom_wrapper.conf");
		assertEquals("IS", custom.getProperty("wrapper.console.title"));
		assertEquals("2", custom.getProperty("wrapper.app.parameter.2"));
		assertEquals("-service", custom.getProperty("wrapper.app.parameter.3"));
		assertEquals("sagis1011_one", custom.getProperty("wrapper.app.parameter.4"));
		assertEquals(home, custom.getProperty("wrapper.working.dir"));
		assertEquals("-DWM_HOME=" + installDir.getAbsolutePath(), custom.getProperty("wrapper.java.additional.201"));
		assertTrue(custom.getProperty("wrapper.java.additional.204").endsWith("log4j2.properties,.tc.custom.log4j2.properties"));
		assertTrue(custom.getProperty("wrapper.java.classpath.2").endsWith("common/lib/wm-converters.jar"));
		assertEquals(home + "/lib", custom.getProperty("wrapper.java.library.path.11"));
		// The registration key is the product and the instance joined by a dot, and its value is
		// the profile name.
		assertEquals("IS_one", load("profiles/instances.properties").getProperty("integrationServer.one"));
	}

	@Test
	public void cleanupProfileUnregistersTheInstance() throws Exception {
		// No product folder exists here, so the instance registers under PIECore.
		manager("one", "setupProfile", "").setupProfile();
		assertEquals("IS_one", load("profiles/instances.properties").getProperty("PIECore.one"));
		manager("one", "cleanupProfile", "").cleanupProfile();
		assertFalse(load("profiles/instances.properties").containsKey("PIECore.one"));
		// A second cleanup finds no registration and must throw this exact message. The
		// AssertionError from fail is not an Exception, so the catch below does not swallow it.
		try {
			manager("one", "cleanupProfile", "").cleanupProfile();
			fail("cleaned up twice");
		} catch (Exception e) {
			assertEquals("Unable to unregister profile IS_one for instance one", e.getMessage());
		}
	}

	@Test
	public void windowsStartMenuIsCreatedAndRemoved() throws Exception {
		// os.name is faked so that isAnyWindows reports Windows. The finally block restores it and
		// clears install.inContainer, so later tests see the defaults.
		String osName = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			manager("one", "setupProfile", "").setupProfile();
			// The menu lives in startmenu, in a folder named after the install dir.
			File menu = new File(installDir, "startmenu/" + installDir.getName());
			assertTrue(new File(menu, "Administration/Integration Server/Integration Server Administrator (one).lnk").isFile());
			assertTrue(new File(menu, "Start Servers/Integration Server/Start Integration Server (one).lnk").isFile());
			assertTrue(new File(menu, "Stop Servers/Integration Server/Stop Integration Server (one).lnk").isFile());
			manager("one", "cleanupProfile", "").cleanupProfile();
			// cleanupProfile must remove the whole menu folder, not just the shortcuts.
			assertFalse(menu.exists());

			// Inside a container, setupProfile must create no start menu, even on Windows.
			System.setProperty("install.inContainer", "true");
			manager("one", "setupProfile", "").setupProfile();
			assertFalse(menu.exists());
		} finally {
			System.setProperty("os.name", osName);
			System.clearProperty("install.inContainer");
		}
	}

	@Test
	public void portsInUseMoveOn() throws Exception {
		// Another profile's port file already claims jmxPort, so that port counts as taken without
		// being bound.
		write("profiles/IS_other/configuration/com.zallador.platform.config.propsloader/com.zallador.jmx.connector.pid.properties",
				"port=" + jmxPort + "\n");
		ServerSocket console = null;
		// jmxPort + 1 is held open while the setup runs, which leaves jmxPort + 2 as the first
		// port expected to be free.
		try (ServerSocket jmx = new ServerSocket(jmxPort + 1)) {
			try {
				// If another process already holds 8045, the test still holds, since the port is
				// busy either way.
				console = new ServerSocket(8045);
			} catch (IOException inUseAlready) {
			}
			manager("one", "setupProfile", "").setupProfile();
		} finally {
			if (console != null)
				console.close();
		}
		// Worked result: console port 8045 is busy, so 8145 is used. For JMX, jmxPort is claimed
		// and jmxPort + 1 is busy, so jmxPort + 2 is chosen.
		assertEquals("8145", load("profiles/IS_one/configuration/config.ini").getProperty("osgi.console"));
		assertEquals(String.valueOf(jmxPort + 2), load("profiles/IS_one/configuration/com.zallador.platform.config.propsloader/"
				+ "com.zallador.jmx.connector.pid.properties").getProperty("port"));
	}

	@Test
	public void installOsgiFeatureInstallsThePackagesFeatures() throws Exception {
		manager("one", "setupProfile", "").setupProfile();
		// packagelist:all looks at the instance's packages. Both WmA and Other have feature files,
		// yet only a.feature is expected in the list.
		manager("one", "installOsgiFeature", "packagelist:all").setupInstallFeature();
		assertTrue(features("one").contains(",a.feature,"));
		assertFalse(features("one").contains(",other.feature,"));
	}

	@Test
	public void uninstallOsgiFeatureRemovesTheFeatures() throws Exception {
		manager("one", "setupProfile", "").setupProfile();
		// featurelist: names feature ids directly. Installing adds b.feature to
		// installed.features, and uninstalling removes it again.
		manager("one", "installOsgiFeature", "featurelist:b.feature").setupInstallFeature();
		assertTrue(features("one").contains(",b.feature,"));
		manager("one", "uninstallOsgiFeature", "featurelist:b.feature").setupUninstallFeature();
		assertFalse(features("one").contains(",b.feature,"));
	}

	@Test
	public void featureMistakesAreSkipped() throws Exception {
		manager("one", "setupProfile", "").setupProfile();
		String before = features("one");
		// None of these three calls may change the list: an unknown selector prefix, an empty
		// feature list, and broken, whose file has no featureId.
		manager("one", "installOsgiFeature", "packages:WmA").setupInstallFeature();
		manager("one", "installOsgiFeature", "featurelist:").setupInstallFeature();
		manager("one", "installOsgiFeature", "featurelist:broken").setupInstallFeature();
		assertEquals(before, features("one"));
		// The unknown and broken ids are skipped and the good one is appended. before already ends
		// in a comma, so the expected list is before plus b.feature followed by a comma.
		manager("one", "installOsgiFeature", "featurelist:none,b.feature,broken").setupInstallFeature();
		assertEquals(before + "b.feature,", features("one"));
		try {
			// Instance two has no config.ini, so the profile's installFeatures returns false, and
			// the manager must report that with this exact message.
			manager("two", "installOsgiFeature", "packagelist:WmA").setupInstallFeature();
			fail("installed into a profile never set up");
		} catch (Exception e) {
			assertEquals("Error during install of features in IS_two for instance two", e.getMessage());
		}
	}
}
