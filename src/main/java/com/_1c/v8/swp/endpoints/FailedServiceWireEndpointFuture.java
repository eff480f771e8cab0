package com._1c.v8.swp.endpoints;

/**
 * An endpoint future that has already failed.
 */
public class FailedServiceWireEndpointFuture extends ServiceWireEndpointFuture {

	/**
	 * @param endpoint the endpoint.
	 * @param cause the failure's cause.
	 */
	public FailedServiceWireEndpointFuture(IServiceWireEndpoint endpoint, Throwable cause) {
		super(endpoint, false);
		// Completes in the constructor, so any listener added later runs at once on the thread
		// that adds it.
		setFailure(cause);
	}
}
