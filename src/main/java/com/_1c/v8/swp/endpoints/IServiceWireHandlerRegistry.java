package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.codec.IServiceWireCodec;

/**
 * The services a server connection serves, and the endpoints open on them.
 */
public interface IServiceWireHandlerRegistry {

	/**
	 * @param serviceId the service.
	 * @param codec the connection's codec.
	 * @return the new endpoint's id.
	 * @throws ServiceWireException if the service refuses it.
	 */
	EndpointId openEndpoint(ServiceId serviceId, IServiceWireCodec codec) throws ServiceWireException;

	/**
	 * @return the service of an open endpoint, or null for an unknown one.
	 */
	ServiceId getServiceId(EndpointId endpointId);

	/**
	 * The format that parses an endpoint's messages before dispatchMessage receives them.
	 */
	IServiceWireEndpointFormat getServiceFormat(EndpointId endpointId);

	/**
	 * @return the reply, or null for none.
	 * @throws ServiceWireException if the service fails the message.
	 */
	IServiceWireEndpointMessage dispatchMessage(EndpointId endpointId, IServiceWireEndpointMessage message)
			throws ServiceWireException;

	/**
	 * Closes one endpoint; closeAll closes every one.
	 */
	void closeEndpoint(EndpointId endpointId) throws ServiceWireException;

	/**
	 * Closes every open endpoint.
	 */
	void closeAll();
}
