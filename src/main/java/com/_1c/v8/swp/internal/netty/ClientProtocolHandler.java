/*
 * Drives the client side of the wire protocol on a Netty 3 channel. handshake writes a
 * NegotiateMessage and a ConnectMessage and returns a future that completes when the peer's
 * ConnectAckMessage arrives; that acknowledgement may also install an idle handler so keep-alive
 * messages flow. startTls sends a StartTlsMessage, and the peer's StartTlsMessage reply makes the
 * handler put a client-mode SslHandler at the front of the pipeline and run the TLS handshake. The
 * two pending futures are shared volatile fields: a peer DisconnectMessage or a channel disconnect
 * fails whichever are still set, and a local disconnect request first sends a DisconnectMessage.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ProtocolUtils;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.DisconnectMessage;
import com._1c.v8.swp.messages.KeepAliveMessage;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;

public class ClientProtocolHandler extends SimpleLifeCycleAwareChannelHandler {

    private final static Logger LOGGER = Logger.getLogger(ClientProtocolHandler.class.getName()); 

    /**
     * Timer for the idle handler added when the connect is acknowledged; when it is null, a
     * keep-alive timeout from the peer is only logged.
     */
    private final Timer timer;
    private final IServiceWireFormat wireFormat;
    /**
     * Connection parameters, sent as given inside the ConnectMessage.
     */
    private final Map<String, ?> parameters;

    /**
     * Future of the handshake, pending or done; it stays set after success so later handshake
     * calls return it, and only cleanup on disconnect clears it.
     */
    private volatile IServiceWireFuture connectFuture = null;
    /**
     * Pending TLS upgrade future; it is cleared once the TLS handshake finishes, so a later
     * startTls can begin a new one.
     */
    private volatile IServiceWireFuture startTlsFuture = null;
    /**
     * Written by startTls and read by startTlsRequest when the peer answers, both under this
     * handler's monitor.
     */
    private ISslContextFactory sslContextFactory;

    public ClientProtocolHandler(Timer timer, IServiceWireFormat wireFormat, Map<String, ?> params) {
        this.timer = timer;
        this.wireFormat = wireFormat;
        this.parameters = params;
    }

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // Idle events are consumed here and never passed up the pipeline. Only ALL_IDLE, the one
        // kind the added IdleStateHandler raises because its reader and writer times are zero,
        // produces a KeepAliveMessage.
        if (e instanceof IdleStateEvent) {
            IdleStateEvent idleEvent = (IdleStateEvent)e;
            if (idleEvent.getState() == IdleState.ALL_IDLE) {
                // generate keep alive
                ctx.getChannel().write(new KeepAliveMessage());
            }
        } else {
            super.handleUpstream(ctx, e);
        }
    }
    
    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // Fails any pending connect or TLS future before the disconnect event travels on.
        cleanup();
        super.channelDisconnected(ctx, e);
    }
    
    @Override
    public void disconnectRequested(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // disconnect requested
        Channels.write(ctx, e.getFuture(), new DisconnectMessage());
        // The DisconnectMessage is handed downstream before the disconnect request itself, so it
        // comes ahead of the disconnect on the channel.
        super.disconnectRequested(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof ConnectAckMessage) {
            ConnectAckMessage msg = (ConnectAckMessage)e.getMessage();
            // Acted on only while a handshake future exists; otherwise the acknowledgement is
            // dropped without being passed on.
            IServiceWireFuture connectFuture = this.connectFuture;
            if (connectFuture != null) {
                // The peer's keep-alive timeout arrives as a decimal string of seconds. For
                // example, "30" installs an IdleStateHandler that raises ALL_IDLE after 30 seconds
                // with no reads or writes. A non-numeric value makes parseInt throw
                // NumberFormatException.
                String param = ProtocolUtils.getConnectionParameterName("keep_alive.timeout");
                String keepAlive = (String)msg.getParameters().get(param);
                if (keepAlive != null) {
                    if (timer != null) {
                        int keepAliveTimeout = Integer.parseInt(keepAlive);
                        // Placed just before this handler so its idle events reach handleUpstream
                        // here.
                        ctx.getPipeline().addBefore(Constants.PROTOCOL_HANDLER, Constants.IDLE_HANDLER, 
                                new IdleStateHandler(timer, 0, 0, keepAliveTimeout));                        
                    } else {
                        LOGGER.log(Level.WARNING, "keep_alive.timeout value specified, but timer doesn`t set");
                    }
                }
                // The handshake succeeds only here; the write listener in handshake reacts only to
                // cancellation and failure.
                connectFuture.setSuccess();
            }
        } else if (e.getMessage() instanceof DisconnectMessage) {
            // peer disconnect
            DisconnectMessage msg = (DisconnectMessage)e.getMessage();
            // The peer's cause is wrapped once, so both waiting futures fail with the same
            // exception.
            ServiceWireConnectionException cause = new ServiceWireConnectionException("disconnected by peer", 
                    msg.getCause());
            // notify waiting connect future
            IServiceWireFuture future = this.connectFuture;
            if (future != null) {
                future.setFailure(cause);
            }
            // notify waiting start TLS future
            future = this.startTlsFuture;
            if (future != null) {
                future.setFailure(cause);
            }
            // chain usual closing processing
            super.messageReceived(ctx, e);
            // The channel is closed only after the handlers above have seen the DisconnectMessage.
            ctx.getChannel().close();
        } else if (e.getMessage() instanceof StartTlsMessage) {
            // A StartTlsMessage from the peer is the reply to a local startTls request, and it is
            // not passed further up.
            startTlsRequest(ctx);
        } else {
            // chain message
            super.messageReceived(ctx, e);
        }
    }
    
    //
    // public API methods
    //

    public IServiceWireCodec createCodec() throws ServiceWireCodecException {
        return wireFormat.createCodec();
    }

    public IServiceWireFuture handshake(final IServiceWireConnection connection) {
        // Repeated calls return the same future, pending or complete, until a disconnect clears
        // it.
        IServiceWireFuture existingFuture = this.connectFuture;
        if (existingFuture != null) 
            return existingFuture;
        
        // Uses the context field inherited from the base handler class.
        final ChannelHandlerContext ctx = context;
        
        // negotiate
        negotiate(ctx);
        
        // write CONNECT message
        final IServiceWireFuture connectFuture;
        // The field is set before the ConnectMessage is written, so an acknowledgement that
        // arrives right after the write finds the future.
        connectFuture = this.connectFuture = new ServiceWireFuture(connection, false);
        
        // The NegotiateMessage was written first on the same channel, so the peer gets the version
        // pair before the connection parameters.
        ChannelFuture f = ctx.getChannel().write(new ConnectMessage(parameters));
        f.addListener(new ChannelFutureListener() {
            
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                // A successful write leaves the future pending; only a cancelled or failed write
                // completes it here.
                if (future.isCancelled()) {
                    connectFuture.cancel();
                } else if (!future.isSuccess()){
                    connectFuture.setFailure(future.getCause());
                }
                
            }
        });
        
        return connectFuture;
    }

    public IServiceWireFuture startTls(final IServiceWireConnection connection, ISslContextFactory sslContextFactory) {
        // Checked before the pending-future test, so a null factory throws even while an upgrade
        // is already running.
        if (sslContextFactory == null) {
            throw new IllegalArgumentException("sslContextFactory can`t be null");
        }
        // A pending upgrade is returned as is, and the factory passed in this call is then not
        // stored.
        IServiceWireFuture existingFuture = this.startTlsFuture;
        if (existingFuture != null) {
            return existingFuture;
        }
        synchronized (this) {
            this.sslContextFactory = sslContextFactory;
        }
        final IServiceWireFuture startTlsFuture = new ServiceWireFuture(connection, false);
        // Published before the StartTlsMessage is written, so the peer's reply can find it in
        // startTlsRequest.
        this.startTlsFuture = startTlsFuture;
        
        final ChannelHandlerContext ctx = context;
        
        // Only the request is written here; the TLS layer is added when the peer replies with its
        // own StartTlsMessage.
        ChannelFuture f = ctx.getChannel().write(new StartTlsMessage());
        f.addListener(new ChannelFutureListener() {
            
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isCancelled()) {
                    startTlsFuture.cancel();
                } else if (!future.isSuccess()){
                    startTlsFuture.setFailure(future.getCause());
                }
                
            }
        });
        return startTlsFuture;
    }

    //
    // private methods
    //
    
    private ChannelFuture negotiate(ChannelHandlerContext ctx) {
        // Sends the wire-format version and codec version; handshake ignores the returned write
        // future.
        return ctx.getChannel().write(new NegotiateMessage(wireFormat.getVersion(), wireFormat.getCodecVersion()));
    }
    
    private void startTlsRequest(final ChannelHandlerContext ctx) {
        // Runs for any StartTlsMessage from the peer; without an earlier startTls call there is no
        // factory, and the exception propagates out of messageReceived.
        if (sslContextFactory == null) {
            throw new IllegalStateException("Security context doesn`t initialized");
        }
        final IServiceWireFuture startTlsFuture = this.startTlsFuture;
        final SslHandler sslHandler;
        try {
            SSLContext sslContext = null;
            // Context and engine creation use the same monitor that startTls uses to store the
            // factory.
            synchronized (this) {
                sslContext = sslContextFactory.createContext();
                SSLEngine sslEngine = sslContext.createSSLEngine();
                // The local side acts as the TLS client.
                sslEngine.setUseClientMode(true);
                // The false flag makes the SslHandler encrypt from its first write, instead of
                // letting one plaintext message through.
                sslHandler = new SslHandler(sslEngine, false);
            }
        } catch (GeneralSecurityException e) {
            // If context or engine creation fails, the TLS future fails and the connection is
            // dropped without adding any handler.
            startTlsFuture.setFailure(e);
            ctx.getChannel().close();
            return;
        }
        // Added first, nearest the socket, so every byte in both directions passes through TLS.
        ctx.getPipeline().addFirst(Constants.SSL_HANDLER, sslHandler);
        // The handshake is started explicitly instead of waiting for the first application write.
        ChannelFuture handshakeFuture = sslHandler.handshake();
        handshakeFuture.addListener(new ChannelFutureListener() {
            
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                // Cleared before the future completes, so listeners reacting to completion can
                // call startTls again.
                ClientProtocolHandler.this.startTlsFuture = null;
                if (future.isSuccess()) {
                    startTlsFuture.setSuccess();
                } else {
                    if (future.isCancelled()) {
                        startTlsFuture.cancel();
                    } else {
                        startTlsFuture.setFailure(future.getCause());
                    }
                    // A failed or cancelled TLS handshake always closes the channel; the future
                    // built by close is not used here.
                    close(ctx, startTlsFuture.getConnection());
                }
            }
        });
    }
    
    private IServiceWireFuture close(ChannelHandlerContext ctx, final IServiceWireConnection connection) {
        // Adapts the channel's close future to a ServiceWireFuture bound to the given connection.
        final ServiceWireFuture wireFuture = new ServiceWireFuture(connection, false);
        ChannelFuture closeFuture = ctx.getChannel().close();
        closeFuture.addListener(new ChannelFutureListener() {
            
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    wireFuture.setSuccess();
                } else {
                    wireFuture.setFailure(future.getCause());
                }
            }
        });
        return wireFuture;
    }
    
    private void cleanup() {
        // Runs on channel disconnect. Both futures are failed and cleared, so the next handshake
        // or startTls call creates fresh ones.
        ServiceWireConnectionException cause = new ServiceWireConnectionException("disconnected by peer"); 
        IServiceWireFuture future = this.connectFuture;
        if (future != null) {
            future.setFailure(cause);
        }
        this.connectFuture = null;
        future = this.startTlsFuture;
        if (future != null) {
            future.setFailure(cause);
        }
        this.startTlsFuture = null;
    }
}
