/*
 * Runs client-side SASL authentication on a Netty 3 channel and holds back ordinary traffic while
 * it runs. authenticate creates a javax.security.sasl SaslClient for the protocol name "swp",
 * sends the opening SaslAuthMessage and returns a future. Incoming challenges are evaluated and
 * answered, and a success or failure reply completes the future and fires a SaslEvent upstream.
 * The volatile saslClient and saslFuture fields are the shared state: while a client exists and is
 * not complete, a non-SASL message in either direction raises a failure event instead of passing.
 * A disconnect or an outgoing SaslAbortMessage disposes the client and cancels the future.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireFutureListener;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ServiceWireAccessException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.messages.SaslAbortMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

public class ClientSaslHandler extends SimpleLifeCycleAwareChannelHandler {

    private final static Logger LOGGER = Logger.getLogger(ClientSaslHandler.class.getName()); 

    /**
     * Non-null from authenticate until cleanup or failure. After success it stays, in its complete
     * state, so normal traffic passes again.
     */
    private volatile SaslClient saslClient;
    /**
     * Stays set after success or failure, so later authenticate calls return the finished future;
     * only cleanup clears it.
     */
    private volatile IServiceWireFuture saslFuture;

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // Disposes the client and cancels a pending future before the disconnect event goes on.
        cleanup(ctx);
        super.channelDisconnected(ctx, e);
    }
    
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Messages that are not wire messages are outside the authentication rules.
        if (!(e.getMessage() instanceof IServiceWireMessage)) {
            super.messageReceived(ctx, e);
            return;
        }
        IServiceWireMessage msg = (IServiceWireMessage)e.getMessage();
        // SASL replies after the client reports completion are only logged, never acted on, except
        // the success reply that a client which completed on its own last response still waits for.
        switch (msg.getType()) {
        case SASL_SUCCESS:
            // Example: with CRAM-MD5 the client is complete after answering the challenge, but the
            // future has not yet succeeded, so the server's success still completes it. A second
            // success finds the future successful and is only logged.
            if (!isComplete() || isWaitingForSuccess()) {
                success(ctx);
            } else if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "unexpected message " + msg);
            }
            break;
        case SASL_CHALLENGE:
            if (!isComplete()) {
                // The reply is written with the incoming challenge event's future.
                challengeResponse(ctx, e.getFuture(), (SaslChallengeMessage)msg);
            } else if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "unexpected message " + msg);
            }
            break;
        case SASL_FAILURE:
            if (!isComplete()) {
                // The server's cause becomes the future's failure, and the channel is closed.
                failureResponse(ctx, (SaslFailureMessage)msg);
            } else if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "unexpected message " + msg);
            }
            break;
        default:
            // Inbound non-SASL traffic during authentication is dropped and reported as an access
            // failure. Whenever no incomplete client exists, it passes normally.
            if (isInProcess()) {
                // only one channel authentication in a time 
                fireSaslFailureEvent(ctx, new ServiceWireAccessException("unauthenticated access"));
            } else {
                super.messageReceived(ctx, e);
            }
        }
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (!(e.getMessage() instanceof IServiceWireMessage)) {
            super.writeRequested(ctx, e);
            return;
        }
        IServiceWireMessage msg = (IServiceWireMessage)e.getMessage();
        switch (msg.getType()) {
        case SASL_ABORT:
            // Sending an abort tears down local state first and then falls through, so the abort
            // itself is still written.
            cleanup(ctx);
        // These protocol and SASL messages may be sent at any time, even in the middle of
        // authentication.
        case SASL_AUTH:
        case SASL_CHALLENGE:
        case SASL_NEGOTIATE:
        case NEGOTIATE:
        case START_TLS:
        case CONNECT:
        case KEEP_ALIVE:
            super.writeRequested(ctx, e);
            break;
        default:
            // Other messages go out only when no incomplete SASL client exists; otherwise the
            // write is not forwarded and a failure event goes upstream.
            if (!isInProcess()) {
                super.writeRequested(ctx, e); 
            } else {
                // only one channel authentication in a time 
                ServiceWireAccessException cause = new ServiceWireAccessException("unauthenticated access");
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "unauthenticated access " + msg.toString(), cause);
                    
                }
                fireSaslFailureEvent(ctx, cause);
            }
        }
    }
    
    public IServiceWireFuture authenticate(final IServiceWireConnection connection, 
            String[] mechanisms, String authorizationId, String serverName, 
            Map<String, ?> parameters, CallbackHandler callbackHandler) 
    {
        // A pending or finished future is returned as is, so only one authentication runs per
        // handler.
        IServiceWireFuture existingFuture = this.saslFuture;
        if (existingFuture != null) return existingFuture;
        
        // Uses the context field inherited from the base handler class.
        final ChannelHandlerContext ctx = context;

        final IServiceWireFuture saslFuture;
        // Stored before any write, so a quick server reply finds it.
        saslFuture = this.saslFuture = new ServiceWireFuture(connection, true);
        
        // Cancelling the returned future tells the server by writing a SaslAbortMessage, but only
        // while the channel is connected.
        saslFuture.addListener(new IServiceWireFutureListener() {
            
            @Override
            public void operationComplete(IServiceWireFuture future) throws Exception {
                if (future.isCancelled()) {
                    if (ctx.getChannel().isConnected()) {
                        ctx.getChannel().write(new SaslAbortMessage());
                    }
                }
            }
        });
        
        try {
            // get sasl client
            saslClient = Sasl.createSaslClient(mechanisms, authorizationId, "swp", 
                    serverName, parameters, callbackHandler);
            // Sasl.createSaslClient returns null when no installed factory supports any of the
            // requested mechanisms.
            if (saslClient == null)
                throw new SaslException("unsupported SASL mechanism");
            
            byte[] response;
            // Mechanisms with an initial response compute it from an empty challenge; the others
            // send an empty array.
            if (saslClient.hasInitialResponse()) {
                // make initial challenge
                response = saslClient.evaluateChallenge(new byte[0]);
            } else {
                response = new byte[0];
            }
            // write challenge to channel
            if (ctx.getChannel().isConnected()) {
                // The SaslAuthMessage names the mechanism the factory chose from the list. When
                // the channel is not connected, nothing is sent and the future is returned
                // pending.
                ChannelFuture future = ctx.getChannel().write(new SaslAuthMessage(saslClient.getMechanismName(), 
                        response));
                future.addListener(new ChannelFutureListener() {
                    
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        // A successful write does not complete the future; the server's reply
                        // does.
                        if (future.isCancelled()) {
                            saslFuture.cancel();
                        } else if (!future.isSuccess()) {
                            saslFuture.setFailure(future.getCause());
                        }
                    }
                });
            }
        } catch (SaslException ex) {
            // Errors while creating the client or its initial response go through failure, which
            // fails the future and closes the channel before the future is returned.
            failure(ctx, new ServiceWireAccessException(ex));
        }
        return saslFuture;
    }
    
    //
    // private methods
    //

    private boolean isComplete() {
        SaslClient saslClient = this.saslClient;
        // True once the mechanism has finished, whether or not the server's success has arrived.
        return saslClient != null && saslClient.isComplete();
    }
    
    private boolean isInProcess() {
        SaslClient saslClient = this.saslClient;
        // True from client creation until completion; this is the state in which non-SASL traffic
        // is refused.
        return saslClient != null && !saslClient.isComplete();
    }
    
    /**
     * A client that completed on its own last response still waits for the server's success.
     */
    private boolean isWaitingForSuccess() {
        IServiceWireFuture saslFuture = this.saslFuture;
        // False before authenticate and once the future has succeeded.
        return saslFuture != null && !saslFuture.isSuccess();
    }
    
    private void cleanup(ChannelHandlerContext ctx) {
        SaslClient saslClient = this.saslClient;
        // The field is cleared before dispose, and a dispose error is only logged, so cleanup
        // always reaches the future and the event.
        this.saslClient = null;
        if (saslClient != null) {
            try {
                saslClient.dispose();
            } catch (SaslException e) {
                LOGGER.log(Level.SEVERE, "cleanup authentication error", e);
            }
        }
        IServiceWireFuture existingFuture = this.saslFuture;
        if (existingFuture != null) {
            // Cancelling triggers the abort listener from authenticate, which writes a
            // SaslAbortMessage only if the channel is still connected.
            existingFuture.cancel();
        }
        this.saslFuture = null;
        fireSaslCleanupEvent(ctx);
    }
    
    private void failure(ChannelHandlerContext ctx, Throwable cause) {
        SaslClient saslClient = this.saslClient;
        this.saslClient = null;
        if (saslClient != null) {
            try {
                saslClient.dispose();
            } catch (SaslException e) {
                LOGGER.log(Level.SEVERE, "cleanup authentication error", e);
            }
        }
        // Unlike cleanup, the future is failed but left in the field.
        IServiceWireFuture saslFuture = this.saslFuture;
        if (saslFuture != null) {
            saslFuture.setFailure(cause);
        }
        // Cleanup is announced before the failure event, and the channel is closed last.
        fireSaslCleanupEvent(ctx);
        fireSaslFailureEvent(ctx, cause);
        ctx.getChannel().close();
    }
    
    private void success(ChannelHandlerContext ctx) {
        SaslClient saslClient = this.saslClient;
        // The client is kept after success, so isComplete stays true and isInProcess false, which
        // lets ordinary traffic pass.
        if (saslClient == null) throw new IllegalStateException("SASL client must exist");
        
        IServiceWireFuture saslFuture = this.saslFuture;
        if (saslFuture != null) {
            saslFuture.setSuccess();
        }
        fireSaslSuccessEvent(ctx);
    }

    private void challengeResponse(ChannelHandlerContext ctx, ChannelFuture future, SaslChallengeMessage msg) {
        SaslClient saslClient = this.saslClient;
        if (saslClient == null) throw new IllegalStateException("SASL client must exist");
        try {
            byte[] challenge = saslClient.evaluateChallenge(msg.getChallenge());
            // A client that completes with a response still sends it (CRAM-MD5) and waits for the
            // server's success; one with nothing to send has checked the server's final data.
            if (!saslClient.isComplete() || challenge != null) {
                // Channels.write with this context sends the reply downstream from this handler,
                // so it skips this handler's own writeRequested checks.
                Channels.write(ctx, future, new SaslChallengeMessage(challenge));
            } else {
                success(ctx);
            }
        } catch (SaslException e) {
            // Evaluation errors fail the authentication and close the channel.
            failure(ctx, new ServiceWireAccessException(e));
        }
    }
    
    private void failureResponse(ChannelHandlerContext ctx, SaslFailureMessage msg) {
        // The server-supplied cause is passed through without wrapping.
        failure(ctx, msg.getCause());
    }
    
    private void fireSaslSuccessEvent(ChannelHandlerContext ctx) {
        // Each SaslEvent is sent upstream from this handler, so only the handlers above it see it.
        ctx.sendUpstream(SaslEvent.success(ctx.getChannel()));
    }

    private void fireSaslCleanupEvent(ChannelHandlerContext ctx) {
        ctx.sendUpstream(SaslEvent.cleanup(ctx.getChannel()));
    }

    private void fireSaslFailureEvent(ChannelHandlerContext ctx, Throwable cause) {
        ctx.sendUpstream(SaslEvent.failure(ctx.getChannel(), cause));
    }
}
