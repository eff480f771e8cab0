/*
 * Tracks the client side of endpoint traffic on one channel: opening endpoints for services,
 * closing them, sending request and one-way messages, and completing futures from incoming
 * replies. An open request is kept by ServiceId until an ack builds the endpoint, and may register
 * per-endpoint compression named by the "endpoint.encoding" parameter. A request message is kept
 * by EndpointId until the next EndpointMessage for that id completes it, so each endpoint has at
 * most one reply awaited. A peer disconnect sets a flag that makes later calls fail at once, and
 * any failure fails every outstanding future.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.FailedServiceWireFuture;
import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.compression.ICompressionSupport;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.FailedServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormatFactory;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireEndpoint;
import com._1c.v8.swp.endpoints.ServiceWireEndpointFuture;
import com._1c.v8.swp.messages.DisconnectMessage;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;

public class ClientEndpointHandler extends SimpleLifeCycleAwareChannelHandler {

	private final IServiceWireFormat wireFormat;
	private final ICompressionSupportFactory compressionFactory;

	/**
	 * Open requests awaiting an ack or failure, at most one per service.
	 */
	private final Map<ServiceId, PendingEndpoint> pendingEndpoints = new ConcurrentHashMap<ServiceId, PendingEndpoint>();
	/**
	 * Declared as ConcurrentHashMap for its two-argument remove, which the write listeners use to
	 * clear only their own future.
	 */
	private final ConcurrentHashMap<EndpointId, IServiceWireEndpointFuture> waitingEndpoints = new ConcurrentHashMap<EndpointId, IServiceWireEndpointFuture>();
	/**
	 * Filled only when an ack names an encoding; an endpoint with no entry sends and reads bodies
	 * uncompressed.
	 */
	private final Map<EndpointId, ICompressionSupport> endpointCompression = new ConcurrentHashMap<EndpointId, ICompressionSupport>();
	/**
	 * Set on a peer disconnect and never cleared here, so the public methods then fail fast
	 * without writing.
	 */
	private final AtomicBoolean disconnected = new AtomicBoolean(false);

	public ClientEndpointHandler(IServiceWireFormat wireFormat, ICompressionSupportFactory compressionFactory) {
		this.wireFormat = wireFormat;
		this.compressionFactory = compressionFactory;
	}

	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
		// SASL events stop here and are never passed on; only a failure acts, failing every
		// outstanding future.
		if (e instanceof SaslEvent) {
			SaslEvent sasl = (SaslEvent) e;
			if (sasl.getType() == SaslEvent.EventType.FAILURE)
				failure(sasl.getCause());
		}
		else
			super.handleUpstream(ctx, e);
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// A peer disconnect sets the flag and fails futures before the base class sees the event.
		ServiceWireConnectionException cause = new ServiceWireConnectionException("disconnected by peer");
		disconnectReceived(cause);
		super.channelDisconnected(ctx, e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// Dispatches by message type; anything else is passed to the base class.
		if (e.getMessage() instanceof EndpointOpenAckMessage)
			openEndpointAckReceived(ctx , (EndpointOpenAckMessage) e.getMessage());
		else if (e.getMessage() instanceof EndpointFailureMessage)
			failureReceived ((EndpointFailureMessage) e.getMessage());
		else if (e.getMessage() instanceof EndpointMessage)
			messageReceived ((EndpointMessage) e.getMessage());
		else if (e.getMessage() instanceof DisconnectMessage)
		{
			DisconnectMessage msg = (DisconnectMessage) e.getMessage();
			// Wraps the cause the peer sent so callers see both the disconnect and its reason.
			ServiceWireConnectionException cause =
				new ServiceWireConnectionException("disconnected by peer", msg.getCause());
			disconnectReceived(cause);
		}
		else
			super.messageReceived(ctx, e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// Any pipeline exception fails outstanding futures with its cause and closes the channel.
		failure(e.getCause());
		// Unlike disconnectReceived, this does not set the disconnected flag itself.
		ctx.getChannel().close();
	}

	/**
	 * Returns a future that is given the new endpoint when the matching ack arrives, or fails on a
	 * failure message, a write error or a connection failure.
	 */
	public IServiceWireFuture openEndpoint (
		final IServiceWireConnection connection, final ServiceId serviceId,
		Map<String, ?> parameters, IServiceWireEndpointFormatFactory formatFactory)
	{
		IServiceWireEndpointFormat format;

		try {
			// The format is built before the disconnected check, so a codec error is reported even
			// on a dead connection and nothing is registered.
			format = formatFactory.createFormat(wireFormat.createCodec());
		} catch (ServiceWireCodecException e) {
			return new FailedServiceWireFuture(connection, e);
		}

		if (disconnected.get())
			return new FailedServiceWireFuture(connection,
				new ServiceWireConnectionException("disconnected by peer"));

		final IServiceWireFuture endpointFuture = new ServiceWireFuture(connection, true);
		// A second open for the same service replaces the first and cancels it, so an ack
		// completes only the latest request.
		PendingEndpoint previous = pendingEndpoints.put(serviceId, new PendingEndpoint(endpointFuture, format));
		if (previous!=null)
			previous.getFuture().cancel();

		ChannelHandlerContext ctx = context;
		ChannelFuture f = ctx.getChannel().write(new EndpointOpenMessage(serviceId, parameters));

		// Only write failure is handled here; success leaves the future waiting for the ack.
		f.addListener(new ChannelFutureListener(){
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (!future.isSuccess())
						endpointFuture.setFailure(future.getCause());
				}
			});

		return endpointFuture;
	}

	/**
	 * Completes when the close message is written; no reply is awaited.
	 */
	public IServiceWireEndpointFuture closeEndpoint(IServiceWireConnection connection, IServiceWireEndpoint endpoint) {
		if (disconnected.get())
			return new FailedServiceWireEndpointFuture(endpoint,
				new ServiceWireConnectionException("disconnected by peer"));

		// Compression is dropped before the write, so it is gone even when the write fails.
		endpointCompression.remove(endpoint.getId());

		final ServiceWireEndpointFuture endpointFuture = new ServiceWireEndpointFuture(endpoint, false);

		ChannelHandlerContext ctx = context;
		ChannelFuture future = ctx.getChannel().write(new EndpointCloseMessage(endpoint.getId()));

		future.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess())
					endpointFuture.setSuccess();
				else
					endpointFuture.setFailure(future.getCause());
			}
		});

		return endpointFuture;
	}

	/**
	 * The returned future is completed by the next reply for this endpoint, not by the write.
	 */
	public IServiceWireEndpointFuture sendMessage(final IServiceWireEndpoint endpoint, IServiceWireEndpointMessage msg) {
		if (disconnected.get())
			return new FailedServiceWireEndpointFuture(endpoint,
				new ServiceWireConnectionException("disconnected by peer"));

		ICompressionSupport compression = endpointCompression.get(endpoint.getId());

		// Zero means uncompressed; with compression registered and a non-null body the format
		// becomes 1.
		short msgFormat = 0;
		ChannelBuffer body = null;
		try {
			IServiceWireEndpointFormat format = endpoint.getFormat();
			body = format.formatMessage(msg);

			// A null body is sent as is and never marked compressed.
			if (body != null && compression != null)
			{
				body = compression.getDeflater().deflateBuffer(body);
				// bit 0 marks a compressed payload
				msgFormat |= 0x01;
			}
		} catch (Exception e) {
			// Formatting or deflate errors fail only this call; nothing is registered or written.
			return new FailedServiceWireEndpointFuture(endpoint, e);
		}

		final IServiceWireEndpointFuture endpointFuture = new ServiceWireEndpointFuture(endpoint, true);

		// Only one reply is awaited per endpoint: a newer request replaces and cancels the older
		// one, and the reply then completes the newer.
		IServiceWireEndpointFuture previousFuture = waitingEndpoints.put(endpoint.getId(), endpointFuture);
		if (previousFuture != null)
			previousFuture.cancel();

		ChannelHandlerContext ctx = context;
		ChannelFuture future = ctx.getChannel().write(new EndpointMessage(endpoint.getId(), msgFormat, body));

		// A successful write leaves the future for messageReceived to complete; the two-argument
		// removes keep a newer request registered after this one.
		future.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isCancelled())
				{
					waitingEndpoints.remove(endpoint.getId(), endpointFuture);
					endpointFuture.cancel();
				}
				else if (!future.isSuccess())
				{
					waitingEndpoints.remove(endpoint.getId(), endpointFuture);
					endpointFuture.setFailure(future.getCause());
				}
			}
		});

		return endpointFuture;
	}

	/**
	 * Completes when the write finishes, since no reply is expected.
	 */
	public IServiceWireEndpointFuture sendOneWayMessage(final IServiceWireEndpoint endpoint, IServiceWireEndpointMessage msg) {
		if (disconnected.get())
			return new FailedServiceWireEndpointFuture(endpoint,
				new ServiceWireConnectionException("disconnected by peer"));

		ICompressionSupport compression = endpointCompression.get(endpoint.getId());

		short msgFormat = 0;
		ChannelBuffer body = null;
		try {
			IServiceWireEndpointFormat format = endpoint.getFormat();
			body = format.formatMessage(msg);

			if (body != null && compression != null)
			{
				body = compression.getDeflater().deflateBuffer(body);
				// bit 0 marks a compressed payload
				msgFormat |= 0x01;
			}
		} catch (Exception e) {
			return new FailedServiceWireEndpointFuture(endpoint, e);
		}

		final IServiceWireEndpointFuture endpointFuture = new ServiceWireEndpointFuture(endpoint, true);

		// A one-way send cancels any request still awaiting a reply on this endpoint and registers
		// nothing of its own.
		IServiceWireEndpointFuture previousFuture = waitingEndpoints.remove(endpoint.getId());
		if (previousFuture != null)
			previousFuture.cancel();

		ChannelHandlerContext ctx = context;
		ChannelFuture future = ctx.getChannel().write(new EndpointMessage(endpoint.getId(), msgFormat, body));

		future.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				// The two-argument remove clears only this call's future, never a request registered
				// after this send.
				waitingEndpoints.remove(endpoint.getId(), endpointFuture);
				if (future.isCancelled())
					endpointFuture.cancel();
				else if (future.isSuccess())
					endpointFuture.setSuccess();
				else
					endpointFuture.setFailure(future.getCause());
			}
		});

		return endpointFuture;
	}

	private void openEndpointAckReceived(ChannelHandlerContext ctx, EndpointOpenAckMessage msg) {
		// An ack for a service with no pending open, such as one already failed, is ignored.
		PendingEndpoint pendingEndpoint = pendingEndpoints.remove(msg.getServiceId());

		if (pendingEndpoint != null)
		{
			Map<String, ?> parameters = msg.getParameters();
			ICompressionSupport compression = null;
			// Compression is set up only when both the parameters and a factory exist and the
			// encoding value is a String; other values are ignored.
			if (parameters != null && compressionFactory != null)
			{
				Object encodingVal = parameters.get("endpoint.encoding");
				if (encodingVal != null && encodingVal instanceof String)
					compression = compressionFactory.createCompression((String) encodingVal);
			}

			ServiceWireEndpoint endpoint = new ServiceWireEndpoint(msg.getServiceId(),
				pendingEndpoint.getFuture().getConnection(),
				msg.getEndpointId(), pendingEndpoint.getFormat());

			if (compression != null)
			{
				ICompressionSupport old =
					endpointCompression.put(msg.getEndpointId(), compression);
				// A second compression for the same endpoint id throws before setResult, so the
				// pending future is not completed here.
				if(old != null)
					throw new IllegalStateException();
			}

			pendingEndpoint.getFuture().setResult(endpoint);
		}
	}

	private void messageReceived (EndpointMessage msg) throws Exception {
		// Removing the future means a reply with no waiting request is dropped, and each request
		// is completed at most once.
		IServiceWireEndpointFuture endpointFuture = waitingEndpoints.remove(msg.getEndpointId());
		if (endpointFuture != null)
		{
			ICompressionSupport compression = null;

			// bit 0 of the format marks a compressed payload
			if ((msg.getFormat() & 0x0001) != 0)
				compression = endpointCompression.get(msg.getEndpointId());

			try {
				IServiceWireEndpointFormat endpointFormat = endpointFuture.getEndpoint().getFormat();

				ChannelBuffer body = msg.getPayload();
				if (body != null && compression != null)
					body = compression.getInflater().inflateBuffer(body);

				IServiceWireEndpointMessage serviceMessage = endpointFormat.parseMessage(body);

				endpointFuture.setResult(serviceMessage);
			} catch (Exception e) {
				// Inflate or parse errors fail only this request's future.
				endpointFuture.setFailure(e);
			}
		}
	}

	/**
	 * A failure message may name an endpoint, a service or both, and each named future is removed
	 * and failed on its own.
	 */
	private void failureReceived (EndpointFailureMessage msg) {
		EndpointId endpointId = msg.getEndpointId();
		IServiceWireEndpointFuture endpointFuture = null;
		if (endpointId != null)
			endpointFuture = waitingEndpoints.remove(endpointId);
		if (endpointFuture != null)
			endpointFuture.setFailure(msg.getCause());

		ServiceId serviceId = msg.getServiceId();
		IServiceWireFuture wireFuture = null;
		if (serviceId != null)
		{
			PendingEndpoint pendingEndpoint = pendingEndpoints.remove(serviceId);
			if (pendingEndpoint != null)
				wireFuture = pendingEndpoint.getFuture();
		}
		if (wireFuture != null)
			wireFuture.setFailure(msg.getCause());
	}

	private void disconnectReceived (Throwable cause) {
		// The flag is set before failing the futures, so calls made during the failure loop
		// already see the disconnect.
		disconnected.set(true);
		failure (cause);
	}

	/**
	 * Futures are failed but left in the maps; ConcurrentHashMap iteration tolerates adds and
	 * removes made during the loop.
	 */
	private void failure (Throwable cause) {
		for (PendingEndpoint endpoint : pendingEndpoints.values())
			endpoint.getFuture().setFailure(cause);

		for (IServiceWireEndpointFuture future : waitingEndpoints.values())
			future.setFailure(cause);
	}

	/**
	 * Keeps the format chosen at open time with its future, so the ack can build the endpoint with
	 * that format.
	 */
	private static final class PendingEndpoint
	{
		private final IServiceWireFuture future;
		private final IServiceWireEndpointFormat format;

		public PendingEndpoint(IServiceWireFuture future,
			IServiceWireEndpointFormat format)
		{
			this.future = future;
			this.format = format;
		}

		public IServiceWireFuture getFuture() {
			return future;
		}

		public IServiceWireEndpointFormat getFormat() {
			return format;
		}
	}
}
