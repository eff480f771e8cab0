package com._1c.v8.swp;

/**
 * A connection could not be made or was lost.
 */
public class ServiceWireConnectionException extends ServiceWireException {

	private static final long serialVersionUID = 1L;

	public ServiceWireConnectionException(String message) {
		super(message);
	}

	/**
	 * Keeps both the explanation and the underlying I/O failure.
	 */
	public ServiceWireConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceWireConnectionException(Throwable cause) {
		super(cause);
	}
}
