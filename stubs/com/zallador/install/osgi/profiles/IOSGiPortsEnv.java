// Stand-in for the OSGi platform's ports environment interface: not the platform's code.
package com.zallador.install.osgi.profiles;

public interface IOSGiPortsEnv {
	enum Ports {
		HTTP, HTTPS, CONSOLE
	}

	void addPort(Ports key, int port);

	int getPort(Ports key);

	void setPort(Ports key, int port);

	boolean isChanged(Ports key);
}
