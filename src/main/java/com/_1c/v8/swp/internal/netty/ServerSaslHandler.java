/*
 * Gates a connection behind SASL authentication using the JDK SaslServer. messageReceived handles
 * negotiate, auth, challenge and abort messages, and lets any other wire message through only
 * after the current SaslServer reports completion; until then each such message is answered with
 * an access-denied failure and dropped. Authentication outcomes reach later handlers as SaslEvent
 * success, cleanup or failure events sent upstream. A failed exchange disposes the server, replies
 * with a failure and closes the channel, while an abort or a disconnect only disposes it and fires
 * cleanup.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ServiceWireAccessException;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.SaslNegotiateMessage;
import com._1c.v8.swp.messages.SaslSuccessMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class ServerSaslHandler extends SimpleChannelHandler {

	private static final Logger LOGGER = Logger.getLogger(ServerSaslHandler.class.getName());

	private final SaslProperties properties;
	/**
	 * Null until a SASL_AUTH stores a server, and null again after cleanup; volatile because event
	 * handlers read and write it without a lock.
	 */
	private volatile SaslServer saslServer;

	public ServerSaslHandler(SaslProperties properties) {
		this.properties = properties;
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		this.cleanup(ctx);
		super.channelDisconnected(ctx, e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (!(e.getMessage() instanceof IServiceWireMessage)) {
			super.messageReceived(ctx, e);
			return;
		}

		final IServiceWireMessage msg = (IServiceWireMessage) e.getMessage();
		switch (msg.getType()) {
		case SASL_AUTH:
			authenticateRequest(ctx, e.getFuture(), (SaslAuthMessage) msg);
			break;
		case SASL_CHALLENGE:
			challengeRequest(ctx, e.getFuture(), (SaslChallengeMessage) msg);
			break;
		case SASL_ABORT:
			abortRequest(ctx);
			break;
		case SASL_NEGOTIATE:
			negotiateRequest(ctx, e.getFuture());
			break;
		// Non-SASL messages pass only after an exchange has completed. A later SASL_AUTH clears
		// the server, so the gate closes again until the new exchange completes.
		default:
			final SaslServer saslServer = this.saslServer; // local variable
															// saves one memory
															// read
			if (saslServer != null && saslServer.isComplete())
				super.messageReceived(ctx, e);
			else
				Channels.write(ctx, e.getFuture(),
						new SaslFailureMessage(new ServiceWireAccessException("access denied")));
		}
	}

	private void cleanup(ChannelHandlerContext ctx) {
		cleanupSasl();
		fireSaslCleanupEvent(ctx);
	}

	/**
	 * Disposes the current server, logging a dispose error rather than propagating it, and clears
	 * the field so the gate closes.
	 */
	private void cleanupSasl() {
		final SaslServer saslServer = this.saslServer;
		if (saslServer != null) {
			try {
				saslServer.dispose();
			} catch (SaslException e) {
				LOGGER.log(Level.SEVERE, "cleanup authentication error", e);
			}
		}

		this.saslServer = null;
	}

	/**
	 * Ends the connection: the failure reply is written, a failure event informs later handlers,
	 * and the channel is closed.
	 */
	private void authenticationFailure(ChannelHandlerContext ctx, ChannelFuture future,
			Throwable cause) {
		cleanupSasl();
		Channels.write(ctx, future, new SaslFailureMessage(cause));
		fireSaslFailureEvent(ctx, cause);
		ctx.getChannel().close();
	}

	private void negotiateRequest(ChannelHandlerContext ctx, ChannelFuture future) {
		Channels.write(ctx, future, new SaslNegotiateMessage(properties.getMechanisms()));
	}

	private void authenticateRequest(ChannelHandlerContext ctx, ChannelFuture future,
			SaslAuthMessage msg) {
		// A mechanism without attributes in the properties fails at once and closes the channel.
		// Sasl.createSaslServer returning null, when no provider supports the mechanism, is
		// treated the same way.
		SaslProperties.Attributes attributes = properties.getAttributes(msg.getMechanism());
		if (attributes == null) {
			final ServiceWireAccessException cause = new ServiceWireAccessException(
					"unsupported SASL mechanism");
			authenticationFailure(ctx, future, cause);
			return;
		}

		try {
			// The protocol name is "swp", and the server name, negotiation parameters and callback
			// handler come from the configured properties.
			final SaslServer saslServer = Sasl.createSaslServer(msg.getMechanism(), "swp",
					properties.getServerName(), attributes.getParameters(),
					attributes.getCallbackHandler());
			if (saslServer == null) {
				final ServiceWireAccessException cause = new ServiceWireAccessException(
						"unsupported SASL mechanism");
				authenticationFailure(ctx, future, cause);
				return;
			}

			// Any earlier exchange is disposed and a cleanup event fired before the new server is
			// stored, so a repeated SASL_AUTH drops the prior authentication and the endpoints
			// opened under it.
			cleanup(ctx);
			this.saslServer = saslServer;

			final byte[] response = saslServer.evaluateResponse(msg.getInitialResponse());
			// A single-step mechanism that completes here replies with success and fires the
			// success event, as challengeRequest does.
			if (!saslServer.isComplete())
				Channels.write(ctx, future, new SaslChallengeMessage(response));
			else {
				Channels.write(ctx, future, new SaslSuccessMessage());
				fireSaslSuccessEvent(ctx);
			}

		} catch (SaslException e) {
			// A SaslException here is wrapped in ServiceWireAccessException, while
			// challengeRequest reports it as it is.
			authenticationFailure(ctx, future, new ServiceWireAccessException(e));
		}
	}

	private void challengeRequest(ChannelHandlerContext ctx, ChannelFuture future,
			SaslChallengeMessage msg) {
		final SaslServer saslServer = this.saslServer;
		// A challenge with no exchange in progress, or after one has completed, is a protocol
		// error that closes the channel.
		if (saslServer == null || saslServer.isComplete()) {
			final ServiceWireAccessException cause = new ServiceWireAccessException(
					"unexpected challenge");
			authenticationFailure(ctx, future, cause);
			return;
		}

		try {
			final byte[] challenge = saslServer.evaluateResponse(msg.getChallenge());
			if (!saslServer.isComplete()) {
				Channels.write(ctx, future, new SaslChallengeMessage(challenge));
			} else {
				// Final server data (DIGEST-MD5's rspauth) goes as a challenge, which completes the
				// client; with none, a bare success does.
				Channels.write(ctx, future, challenge != null ? new SaslChallengeMessage(challenge)
						: new SaslSuccessMessage());
				fireSaslSuccessEvent(ctx);
			}
		} catch (SaslException e) {
			authenticationFailure(ctx, future, e);
		}
	}

	/**
	 * Aborting only clears state and fires cleanup; the client gets no reply and the channel stays
	 * open.
	 */
	private void abortRequest(ChannelHandlerContext ctx) {
		cleanup(ctx);
	}

	private void fireSaslSuccessEvent(ChannelHandlerContext ctx) {
		ctx.sendUpstream(SaslEvent.success(ctx.getChannel()));
	}

	private void fireSaslCleanupEvent(ChannelHandlerContext ctx) {
		ctx.sendUpstream(SaslEvent.cleanup(ctx.getChannel()));
	}

	private void fireSaslFailureEvent(ChannelHandlerContext ctx, Throwable cause) {
		ctx.sendUpstream(SaslEvent.failure(ctx.getChannel(), cause));
	}
}
