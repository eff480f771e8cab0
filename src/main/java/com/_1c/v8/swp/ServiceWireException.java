/*
 * Checked root of the protocol's errors; decodeCause also builds one from a peer's message when no
 * resolver supplies a throwable.
 */
package com._1c.v8.swp;

/**
 * The base of the protocol's checked exceptions.
 */
public class ServiceWireException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceWireException(String message) {
		super(message);
	}

	public ServiceWireException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceWireException(Throwable cause) {
		super(cause);
	}
}
