package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.IServiceWireConnection;

/**
 * An open endpoint of a service on a connection.
 */
public interface IServiceWireEndpoint {

	/**
	 * Distinct only within getConnection(), since EndpointId equality ignores the connection.
	 */
	EndpointId getId();

	ServiceId getServiceId();

	IServiceWireConnection getConnection();

	IServiceWireEndpointFormat getFormat();
}
