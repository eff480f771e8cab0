package com._1c.v8.swp;

/**
 * A future that has already failed.
 */
public class FailedServiceWireFuture extends ServiceWireFuture {

	/**
	 * @param connection the connection, may be null.
	 * @param cause the failure's cause.
	 */
	public FailedServiceWireFuture(IServiceWireConnection connection, Throwable cause) {
		super(connection, false);
		// The future completes as failed during construction, so await returns at once and later
		// listeners run immediately.
		setFailure(cause);
	}
}
