/*
 * Signals authentication trouble as a ServiceWireException, so code catching the base type also
 * catches it.
 */
package com._1c.v8.swp;

/**
 * Authentication failed or was not done.
 */
public class ServiceWireAccessException extends ServiceWireException {

	private static final long serialVersionUID = 1L;

	public ServiceWireAccessException(String message) {
		super(message);
	}

	public ServiceWireAccessException(Throwable cause) {
		super(cause);
	}
}
