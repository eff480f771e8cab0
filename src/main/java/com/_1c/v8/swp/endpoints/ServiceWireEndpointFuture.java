package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.ServiceWireFuture;

/**
 * A future of an operation on an endpoint; its connection is the endpoint's.
 */
public class ServiceWireEndpointFuture extends ServiceWireFuture implements IServiceWireEndpointFuture {

	private final IServiceWireEndpoint endpoint;

	/**
	 * @param endpoint the endpoint.
	 * @param cancellable whether {@link #cancel()} completes it.
	 */
	public ServiceWireEndpointFuture(IServiceWireEndpoint endpoint, boolean cancellable) {
		// A null endpoint gives a future with no connection instead of failing here.
		super(endpoint != null ? endpoint.getConnection() : null, cancellable);
		this.endpoint = endpoint;
	}

	@Override
	public IServiceWireEndpoint getEndpoint() {
		return endpoint;
	}
}
