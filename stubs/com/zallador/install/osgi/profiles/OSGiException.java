// Stand-in for the OSGi platform's profile exception: not the platform's code.
package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;

public class OSGiException extends ToolException {
	public OSGiException(String message) {
		super(message);
	}
}
