/*
 * Serves the endpoint layer of one connection: it opens, closes and feeds endpoints kept in a
 * per-connection handler registry, and writes acknowledgements, failures or responses back down
 * the pipeline. messageReceived routes ENDPOINT_OPEN, ENDPOINT_CLOSE and ENDPOINT_MESSAGE to their
 * methods and drops other wire messages. Compression is agreed per endpoint when it is opened and
 * remembered in endpointCompression, which processEndpointMessage and sendMessage consult to
 * inflate requests and deflate replies. SASL events from the handler above close every endpoint
 * unless they report success.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.compression.ICompressionSupport;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistry;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireEndpointException;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

public class ServerEndpointHandler extends SimpleLifeCycleAwareChannelHandler {

	private static final Logger LOGGER = Logger.getLogger(ServerEndpointHandler.class.getName());

	private final IServiceWireFormat wireFormat;
	private final ICompressionSupportFactory compressionFactory;
	private final IServiceWireHandlerRegistry handlerRegistry;
	/**
	 * Holds only endpoints that agreed on an encoding; an endpoint absent here sends and receives
	 * uncompressed payloads.
	 */
	private final Map<EndpointId, ICompressionSupport> endpointCompression = new ConcurrentHashMap<>();

	public ServerEndpointHandler(IServiceWireFormat wireFormat,
			ICompressionSupportFactory compressionFactory,
			IServiceWireHandlerRegistry handlerRegistry) {
		this.wireFormat = wireFormat;
		this.compressionFactory = compressionFactory;
		this.handlerRegistry = handlerRegistry;
	}

	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
		// SASL events are consumed here and not passed on. Cleanup and failure events both close
		// all endpoints, so a new SASL_AUTH, an abort or a disconnect drops endpoints opened under
		// the earlier authentication.
		if (e instanceof SaslEvent) {
			final SaslEvent sasl = (SaslEvent) e;
			if (sasl.getType() != SaslEvent.EventType.SUCCESS) {
				handlerRegistry.closeAll();
			}
		} else {
			super.handleUpstream(ctx, e);
		}
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (!(e.getMessage() instanceof IServiceWireMessage)) {
			super.messageReceived(ctx, e);
			return;
		}

		final IServiceWireMessage msg = (IServiceWireMessage) e.getMessage();
		switch (msg.getType()) {
		case ENDPOINT_OPEN:
			openEndpointRequest(ctx, e.getFuture(), (EndpointOpenMessage) e.getMessage());
			break;
		case ENDPOINT_CLOSE:
			closeEndpointRequest(ctx, e.getFuture(), (EndpointCloseMessage) e.getMessage());
			break;
		case ENDPOINT_MESSAGE:
			processEndpointMessage(ctx, e.getFuture(), (EndpointMessage) e.getMessage());
			break;
		// Any other wire message type ends here without a reply.
		default:
			break;
		}
	}

	private void openEndpointRequest(ChannelHandlerContext ctx, ChannelFuture future,
			EndpointOpenMessage msg) {
		if (LOGGER.isLoggable(Level.FINE))
			LOGGER.log(Level.FINE, "Request open endpoint for service " + msg.getServiceId());

		EndpointId endpointId = null;
		try {
			final Map<String, Object> acceptedParameters = new HashMap<String, Object>();
			ICompressionSupport compression = null;

			final Map<String, ?> requestedParameters = msg.getParameters();
			// Compression is accepted only when the request names a String "endpoint.encoding" and
			// the factory returns a support for it. For example, a request with
			// {endpoint.encoding=X} that the factory knows yields an ack carrying
			// {endpoint.encoding=X}. An unknown encoding leaves the endpoint uncompressed and the
			// ack parameters null.
			if (requestedParameters != null && compressionFactory != null) {
				final Object encodingVal = requestedParameters.get("endpoint.encoding");
				if (encodingVal != null && encodingVal instanceof String) {
					compression = compressionFactory.createCompression((String) encodingVal);
					if (compression != null)
						acceptedParameters.put("endpoint.encoding", encodingVal);
				}
			}

			// The registry assigns the endpoint id and receives a fresh codec from the wire format
			// for this endpoint.
			endpointId = handlerRegistry.openEndpoint(msg.getServiceId(), wireFormat.createCodec());
			if (compression != null) {
				final ICompressionSupport old = endpointCompression.put(endpointId, compression);
				// A second compression entry under the same id is treated as an error and reported
				// through the catch below.
				if (old != null)
					throw new IllegalStateException();
			}

			if (LOGGER.isLoggable(Level.FINE))
				LOGGER.log(
						Level.FINE,
						MessageFormat.format(
								"Endpoint ''{0}'' successefully opened for service {1} with params {2}",
								endpointId, msg.getServiceId(), acceptedParameters));

			Channels.write(ctx, future,
					new EndpointOpenAckMessage(msg.getServiceId(), endpointId,
							!acceptedParameters.isEmpty() ? acceptedParameters : null));
		} catch (Exception e) {
			// Any failure while choosing compression or opening the endpoint is answered with a
			// failure message for the service instead of an ack, carrying the exception.
			if (LOGGER.isLoggable(Level.FINE))
				LOGGER.log(Level.FINE, "open endpoint failed for service " + msg.getServiceId());

			Channels.write(ctx, future, new EndpointFailureMessage(msg.getServiceId(), e));
		}
	}

	private void closeEndpointRequest(ChannelHandlerContext ctx, ChannelFuture future,
			EndpointCloseMessage msg) {
		final EndpointId endpointId = msg.getEndpointId();
		final ServiceId serviceId = handlerRegistry.getServiceId(endpointId);
		// Unknown endpoints are ignored, and a successful close sends nothing back; only a failing
		// close replies. The compression entry is removed first, so it is gone even if the
		// registry close throws.
		if (serviceId != null) {
			try {
				endpointCompression.remove(endpointId);
				handlerRegistry.closeEndpoint(endpointId);
			} catch (Exception e) {
				if (LOGGER.isLoggable(Level.FINE))
					LOGGER.log(Level.FINE,
							MessageFormat.format("close endpoint '{0}' failed for service '{1}'",
									endpointId, serviceId));

				Channels.write(ctx, future, new EndpointFailureMessage(serviceId, endpointId, e));
			}
		}
	}

	private void processEndpointMessage(ChannelHandlerContext ctx, ChannelFuture future,
			EndpointMessage msg) {
		final EndpointId endpointId = msg.getEndpointId();
		final ServiceId serviceId = handlerRegistry.getServiceId(endpointId);
		// An unknown id is answered with a failure that has no service id, since none can be
		// looked up.
		if (serviceId == null) {
			final ServiceWireEndpointException cause = new ServiceWireEndpointException(
					"unknown endpoint");
			Channels.write(ctx, future, new EndpointFailureMessage(null, endpointId, cause));
		} else {
			try {
				final IServiceWireEndpointFormat endpointFormat = handlerRegistry
						.getServiceFormat(endpointId);
				if (endpointFormat == null)
					throw new IllegalStateException("endpoint format not found");

				// Compression applies only when the message sets the flag and the endpoint agreed
				// on an encoding. For example, format 3 on an endpoint opened with an encoding is
				// inflated while format 2 is not, and a flagged message on an uncompressed
				// endpoint is parsed as sent.
				ICompressionSupport compression = null;
				// bit 0 of the format marks a compressed payload
				if ((msg.getFormat() & 1) != 0)
					compression = endpointCompression.get(endpointId);

				ChannelBuffer body = msg.getPayload();
				if (body != null && compression != null)
					body = compression.getInflater().inflateBuffer(body);

				// The registry dispatches the parsed request and may return a response; null means
				// nothing is written back.
				final IServiceWireEndpointMessage requestMessage = endpointFormat.parseMessage(body);
				final IServiceWireEndpointMessage responseMessage = handlerRegistry
						.dispatchMessage(endpointId, requestMessage);
				// The reply reuses the request's compression choice, so an unflagged request gets
				// an uncompressed reply even on a compressing endpoint.
				if (responseMessage != null)
					sendMessage(ctx, future, endpointId, endpointFormat, compression, responseMessage);

			} catch (Exception e) {
				// Errors from inflating, parsing, dispatching or formatting the reply all turn
				// into a failure message for this endpoint.
				if (LOGGER.isLoggable(Level.FINE))
					LOGGER.log(Level.FINE,
							MessageFormat.format(
									"process endpoint '{0}' message failed for service '{1}'",
									endpointId, serviceId));

				Channels.write(ctx, future, new EndpointFailureMessage(serviceId, endpointId, e));
			}
		}
	}

	private void sendMessage(ChannelHandlerContext ctx, ChannelFuture future,
			EndpointId endpointId, IServiceWireEndpointFormat endpointFormat,
			ICompressionSupport compression, IServiceWireEndpointMessage msg) throws Exception {
		// Format stays 0 unless the body is deflated, in which case bit 0 is set, matching how
		// processEndpointMessage reads the flag. The write reuses the future of the request event.
		short format = 0;
		ChannelBuffer body = endpointFormat.formatMessage(msg);
		if (compression != null) {
			body = compression.getDeflater().deflateBuffer(body);
			format |= 1;
		}

		Channels.write(ctx, future, new EndpointMessage(endpointId, format, body));
	}

}
