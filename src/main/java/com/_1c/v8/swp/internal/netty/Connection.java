/*
 * Exposes a Netty 3 Channel as an IServiceWireConnection by passing each operation to the handler
 * of the matching class in the channel's pipeline: ClientProtocolHandler for handshake, codecs and
 * TLS, ClientSaslHandler for authentication, and ClientEndpointHandler for endpoints and messages.
 * Every method except getAddress, getCloseFuture, createCodec and close first checks that the
 * channel is connected. If it is not, the method returns an already failed future carrying an
 * IllegalStateException and does not touch the pipeline. closeFuture mirrors the channel's own
 * close future.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.swp.FailedServiceWireFuture;
import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.FailedServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormatFactory;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.ServiceId;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public class Connection implements IServiceWireConnection {

	private final Channel channel;
	/**
	 * Completes when the channel closes, whichever side closes it, through the listener added in
	 * the constructor.
	 */
	private final IServiceWireFuture closeFuture = new ServiceWireFuture(this, false);

	public Connection(Channel channel) {
		this.channel = channel;
		// notify close future
		this.channel.getCloseFuture().addListener(new ChannelFutureListener() {

			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				// The success or failure of the channel close is copied to the connection's close
				// future.
				if (future.isSuccess()) {
					closeFuture.setSuccess();
				} else {
					closeFuture.setFailure(future.getCause());
				}
			}
		});
	}

	@Override
	public SocketAddress getAddress() {
		// Netty reports no remote address for a channel that is not connected, so this can be
		// null.
		return channel.getRemoteAddress();
	}

	@Override
	public IServiceWireFuture getCloseFuture() {
		return closeFuture;
	}

	@Override
	public IServiceWireCodec createCodec() throws ServiceWireCodecException {
		// Codec creation does not check whether the channel is connected; it only needs the
		// protocol handler in the pipeline.
		ClientProtocolHandler protocolHandler = channel.getPipeline().get(ClientProtocolHandler.class);
		return protocolHandler.createCodec();
	}
	
	@Override
	public IServiceWireFuture startTls(ISslContextFactory sslContextFactory) {
	    // A closed channel yields a failed future instead of an exception, so callers handle both
	    // outcomes through the future.
	    if (!channel.isConnected()) {
            return new FailedServiceWireFuture(this, new IllegalStateException("connection closed"));
        }
		ClientProtocolHandler protocolHandler = channel.getPipeline().get(ClientProtocolHandler.class);
		return protocolHandler.startTls(this, sslContextFactory);
	}

	@Override
	public IServiceWireFuture authenticate(String[] mechanisms,
			String authorizationId, Map<String, ?> parameters,
			CallbackHandler callbackHandler) {
	    if (!channel.isConnected()) {
            return new FailedServiceWireFuture(this, new IllegalStateException("connection closed"));
        }
		// The empty server name is kept when the remote address is not an InetSocketAddress.
		String serverName = "";
		if (channel.getRemoteAddress() instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress)channel.getRemoteAddress();
			// getCanonicalHostName may do a reverse DNS lookup on the calling thread; the result
			// becomes the SASL server name.
			serverName = address.getAddress().getCanonicalHostName();
		}
		ClientSaslHandler saslHandler = channel.getPipeline().get(ClientSaslHandler.class);
		return saslHandler.authenticate(this, mechanisms, authorizationId, serverName, 
		        parameters, callbackHandler); 
	}

    @Override
    public IServiceWireFuture openEndpoint(ServiceId serviceId, Map<String, ?> parameters, 
            IServiceWireEndpointFormatFactory formatFactory)
    {
        // The formatFactory check comes before the connection check and throws, instead of
        // returning a failed future.
        if (formatFactory == null) {
            throw new IllegalArgumentException("formatFactory");
        }
        if (!channel.isConnected()) {
            return new FailedServiceWireFuture(this, new IllegalStateException("connection closed"));
        }
        ClientEndpointHandler endpointHandler = channel.getPipeline().get(ClientEndpointHandler.class);
        return endpointHandler.openEndpoint(this, serviceId, parameters, formatFactory);
    }

    @Override
    public IServiceWireEndpointFuture closeEndpoint(IServiceWireEndpoint endpoint) {
        if (!channel.isConnected()) {
            return new FailedServiceWireEndpointFuture(endpoint, new IllegalStateException("connection closed"));
        }
        ClientEndpointHandler endpointHandler = channel.getPipeline().get(ClientEndpointHandler.class);
        return endpointHandler.closeEndpoint(this, endpoint);
    }

    @Override
    public IServiceWireEndpointFuture sendMessage(
            final IServiceWireEndpoint endpoint,
            IServiceWireEndpointMessage msg)
    {
        if (!channel.isConnected()) {
            return new FailedServiceWireEndpointFuture(endpoint, new IllegalStateException("connection closed"));
        }
        ClientEndpointHandler endpointHandler = channel.getPipeline().get(ClientEndpointHandler.class);
        return endpointHandler.sendMessage(endpoint, msg);
    }

    @Override
    public IServiceWireEndpointFuture sendOneWayMessage(
            IServiceWireEndpoint endpoint,
            IServiceWireEndpointMessage msg)
    {
        if (!channel.isConnected()) {
            return new FailedServiceWireEndpointFuture(endpoint, new IllegalStateException("connection closed"));
        }
        ClientEndpointHandler endpointHandler = channel.getPipeline().get(ClientEndpointHandler.class);
        return endpointHandler.sendOneWayMessage(endpoint, msg);
    }
	
	@Override
	public IServiceWireFuture close() {
		// Returns at once; the returned future completes through the close listener registered in
		// the constructor.
		this.channel.close();
		return this.closeFuture;
	}

	/**
	 * Public but not an interface method; it delegates to ClientProtocolHandler.handshake, which
	 * returns the existing future on repeated calls.
	 */
	public IServiceWireFuture handshake() {
	    if (!channel.isConnected()) {
            return new FailedServiceWireFuture(this, new IllegalStateException("connection closed"));
        }
		ClientProtocolHandler protocolHandler = channel.getPipeline().get(ClientProtocolHandler.class);
		return protocolHandler.handshake(this);
	}

	
}
