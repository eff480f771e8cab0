package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.IServiceWireFuture;

/**
 * The outcome of an operation on an endpoint.
 */
public interface IServiceWireEndpointFuture extends IServiceWireFuture {

	/**
	 * The endpoint the operation runs on; its connection is the future's connection.
	 */
	IServiceWireEndpoint getEndpoint();
}
