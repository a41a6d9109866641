// Stand-in for the OSGi platform's service wrapper tools interface: not the platform's code.
package com.zallador.install.osgi.profiles;

import java.io.IOException;
import java.io.InputStream;

public interface ITanukiWrapper {
	void copyTanukiLicense(InputStream license, IOSGiProfile profile) throws IOException;

	boolean registerWindowsService(IOSGiProfile profile);
}
