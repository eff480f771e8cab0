/*
 * An ENDPOINT_FAILURE message carrying the service, the endpoint id and the cause of a failure.
 * All three are stored as passed, without checks, and read back through the getters.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;

/**
 * Fails an endpoint open or message; either id may be null.
 */
public class EndpointFailureMessage implements IServiceWireMessage {

	private final ServiceId serviceId;
	private final EndpointId endpointId;
	private final Throwable cause;

	/**
	 * Leaves the endpoint id null, for a failure that names only the service.
	 */
	public EndpointFailureMessage(ServiceId serviceId, Throwable cause) {
		this(serviceId, null, cause);
	}

	public EndpointFailureMessage(ServiceId serviceId, EndpointId endpointId, Throwable cause) {
		this.serviceId = serviceId;
		this.endpointId = endpointId;
		this.cause = cause;
	}

	@Override
	public MessageType getType() {
		return MessageType.ENDPOINT_FAILURE;
	}

	public ServiceId getServiceId() {
		return serviceId;
	}

	public EndpointId getEndpointId() {
		return endpointId;
	}

	public Throwable getCause() {
		return cause;
	}
}
