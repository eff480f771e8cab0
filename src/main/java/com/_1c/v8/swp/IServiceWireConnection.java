package com._1c.v8.swp;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormatFactory;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.ServiceId;

import java.net.SocketAddress;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

/**
 * A client connection to a server.
 */
public interface IServiceWireConnection {

	/**
	 * @return the server's address.
	 */
	SocketAddress getAddress();

	/**
	 * @return completes when the connection closes.
	 */
	IServiceWireFuture getCloseFuture();

	/**
	 * @return a codec of the connection's wire format, for endpoint formats.
	 * @throws ServiceWireCodecException if the codec can't be made.
	 */
	IServiceWireCodec createCodec() throws ServiceWireCodecException;

	/**
	 * Switches the connection to TLS.
	 * @param sslContextFactory makes the client's TLS context.
	 * @return completes when the TLS handshake ends.
	 */
	IServiceWireFuture startTls(ISslContextFactory sslContextFactory);

	/**
	 * Authenticates with SASL.
	 * @param mechanisms the mechanisms to choose from.
	 * @param authorizationId the authorization id, may be null.
	 * @param parameters the properties for {@code Sasl.createSaslClient}, may be null.
	 * @param callbackHandler supplies the credentials.
	 * @return completes when the exchange ends.
	 */
	IServiceWireFuture authenticate(String[] mechanisms, String authorizationId, Map<String, ?> parameters,
			CallbackHandler callbackHandler);

	/**
	 * Opens an endpoint of a service.
	 * @param serviceId the service.
	 * @param parameters the open parameters, may be null.
	 * @param formatFactory makes the format of the endpoint's messages.
	 * @return completes with the {@link IServiceWireEndpoint} as its result.
	 */
	IServiceWireFuture openEndpoint(ServiceId serviceId, Map<String, ?> parameters,
			IServiceWireEndpointFormatFactory formatFactory);

	/**
	 * Closes an endpoint.
	 * @param endpoint the endpoint.
	 * @return completes when the close is written.
	 */
	IServiceWireEndpointFuture closeEndpoint(IServiceWireEndpoint endpoint);

	/**
	 * Sends a request.
	 * @param endpoint the endpoint.
	 * @param msg the request.
	 * @return completes with the reply as its result.
	 */
	IServiceWireEndpointFuture sendMessage(IServiceWireEndpoint endpoint, IServiceWireEndpointMessage msg);

	/**
	 * Sends a message that gets no reply.
	 * @param endpoint the endpoint.
	 * @param msg the message.
	 * @return completes when the message is written.
	 */
	IServiceWireEndpointFuture sendOneWayMessage(IServiceWireEndpoint endpoint, IServiceWireEndpointMessage msg);

	/**
	 * Closes the connection.
	 * @return the close future.
	 */
	IServiceWireFuture close();
}
