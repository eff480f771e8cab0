package com._1c.v8.swp;

/**
 * A server could not listen on an address.
 */
public class ServiceWireBindException extends ServiceWireException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only form: the message is the cause's toString.
	 */
	public ServiceWireBindException(Throwable cause) {
		super(cause);
	}
}
