/*
 * Handles connection-level messages of the server protocol: it answers CONNECT with the configured
 * parameters, switches the channel to TLS on START_TLS and accepts keep-alives, passing any other
 * message type on to the next handler. A CONNECT whose parameters give a positive keep-alive
 * timeout adds an idle handler in front of this one. Its all-idle events come back through
 * handleUpstream and close the channel. An SSLException reaching exceptionCaught closes the
 * channel as well.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ProtocolUtils;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;

public class ServerProtocolHandler extends SimpleChannelHandler {

	private static final Logger LOGGER = Logger.getLogger(ServerProtocolHandler.class.getName());

	private final Timer timer;
	private final SSLContext sslContext;
	private final Map<String, ?> parameters;

	public ServerProtocolHandler(Timer timer, final SSLContext sslContext, Map<String, ?> parameters) {
		this.timer = timer;
		this.sslContext = sslContext;
		this.parameters = parameters;
	}

	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
		// Only ALL_IDLE closes the channel; the idle handler added in connectRequest has reader
		// and writer timeouts of 0, and idle events are not passed on.
		if (e instanceof IdleStateEvent) {
			final IdleStateEvent idleEvent = (IdleStateEvent) e;
			if (idleEvent.getState() == IdleState.ALL_IDLE)
				ctx.getChannel().close();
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
		case CONNECT:
			connectRequest(ctx, e.getFuture(), (ConnectMessage) msg);
			break;
		case START_TLS:
			startTlsRequest(ctx, e.getFuture());
			break;
		case KEEP_ALIVE:
			if (LOGGER.isLoggable(Level.FINE))
				LOGGER.log(Level.FINE, "Accepted " + msg.toString());
			break;
		default:
			super.messageReceived(ctx, e);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// Only SSLException is handled, by logging it and closing the channel; other causes are
		// not passed further upstream.
		if (e.getCause() instanceof SSLException) {
			LOGGER.log(Level.SEVERE, "SSL error", e.getCause());
			Channels.close(ctx, Channels.succeededFuture(e.getChannel()));
		}
	}

	private void connectRequest(ChannelHandlerContext ctx, ChannelFuture future, ConnectMessage msg) {
		// The ack goes out before any idle handler is added and carries the same map the
		// keep-alive value is read from, so parameters must not be null.
		Channels.write(ctx, future, new ConnectAckMessage(parameters));

		// Read under the full connection parameter name, the one the client reads from CONNECT_ACK.
		final Object keepAlive = parameters.get(ProtocolUtils.getConnectionParameterName("keep_alive.timeout"));
		// The timeout may be a String or an Integer: "30" or 30 both add an idle handler that
		// closes the channel after 30 seconds with neither reads nor writes. Any other type, or a
		// value of 0 or less, adds none, and a non-numeric string throws NumberFormatException
		// after the ack has been written.
		if (keepAlive != null) {
			int keepAliveTimeout = 0;
			if (keepAlive instanceof String)
				keepAliveTimeout = Integer.parseInt((String) keepAlive);
			else if (keepAlive instanceof Integer)
				keepAliveTimeout = (Integer) keepAlive;
			if (keepAliveTimeout > 0) {
				ctx.getPipeline().addBefore(Constants.PROTOCOL_HANDLER, Constants.IDLE_HANDLER,
						new IdleStateHandler(timer, 0, 0, keepAliveTimeout));
			}
		}
	}

	private void startTlsRequest(ChannelHandlerContext ctx, ChannelFuture future) {
		if (sslContext == null)
			throw new IllegalStateException("Security context doesn`t initialized");

		// The engine runs in server mode, and passing true as startTls makes SslHandler send the
		// first write, the StartTlsMessage reply, in clear text before encrypting later traffic.
		final SSLEngine sslEngine = sslContext.createSSLEngine();
		sslEngine.setUseClientMode(false);
		final SslHandler sslHandler = new SslHandler(sslEngine, true);

		// Added first so TLS wraps the raw socket bytes beneath the logging handler and decoder.
		// It must be in place before the reply is written so that the startTls behaviour applies
		// to that reply.
		ctx.getPipeline().addFirst(Constants.SSL_HANDLER, sslHandler);

		Channels.write(ctx, future, new StartTlsMessage());
	}

}
