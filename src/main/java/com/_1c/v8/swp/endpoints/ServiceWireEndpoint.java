/*
 * An immutable record tying an endpoint's id to its service, the connection it lives on and the
 * format that writes and reads its messages. All four fields are set once by the constructor,
 * which checks none of them, so each getter returns exactly what was passed, null included.
 */
package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.IServiceWireConnection;

/**
 * An open endpoint.
 */
public class ServiceWireEndpoint implements IServiceWireEndpoint {

	private final ServiceId serviceId;
	private final IServiceWireConnection connection;
	private final EndpointId id;
	private final IServiceWireEndpointFormat format;

	public ServiceWireEndpoint(ServiceId serviceId, IServiceWireConnection connection, EndpointId id,
			IServiceWireEndpointFormat format) {
		this.serviceId = serviceId;
		this.connection = connection;
		this.id = id;
		this.format = format;
	}

	@Override
	public EndpointId getId() {
		return id;
	}

	@Override
	public ServiceId getServiceId() {
		return serviceId;
	}

	@Override
	public IServiceWireConnection getConnection() {
		return connection;
	}

	@Override
	public IServiceWireEndpointFormat getFormat() {
		return format;
	}
}
