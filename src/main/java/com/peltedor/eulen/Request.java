/*
 * Holds a command name and an optional argument array, which stays null when omitted.
 */
package com.peltedor.eulen;

class Request {
	public String command;
	public String[] arguments = null;

	Request(String command) {
		this.command = command;
	}

	Request(String command, String[] arguments) {
		this.command = command;
		this.arguments = arguments;
	}
}
