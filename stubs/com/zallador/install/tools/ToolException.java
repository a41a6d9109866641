// Stand-in for the installer tools' exception (com.zallador.install.tools.ToolException): not the installer's code.
package com.zallador.install.tools;

public class ToolException extends Exception {
	public ToolException(String message) {
		super(message);
	}
}
