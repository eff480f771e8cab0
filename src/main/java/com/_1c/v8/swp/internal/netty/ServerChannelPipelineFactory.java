/*
 * Builds each server connection's netty pipeline in two stages. getPipeline starts every channel
 * with a shared logging handler and a wire-format negotiator, which is handed a PipelineAssembler.
 * assemple then appends the handlers that need an IServiceWireFormat, in this order: decoder,
 * encoder, protocol handler, an optional SASL handler and the endpoint handler. Upstream messages
 * pass through them in that order, so connection-level messages are handled before the SASL gate,
 * and endpoint messages arrive only after it. The factory's fields are shared by every pipeline it
 * builds, while the SSL context, the handlers and the endpoint registry are created anew in each
 * assemble call.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;

import java.util.Map;

import javax.net.ssl.SSLContext;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.util.Timer;

public class ServerChannelPipelineFactory implements ChannelPipelineFactory {

	/**
	 * One instance serves every channel of every factory; the true argument asks netty to hex-dump
	 * buffer contents in the log.
	 */
	private static final LoggingHandler LOGGING_HANDLER;

	static {
		LOGGING_HANDLER = new LoggingHandler(true);
	}

	private final Timer timer;
	private final IServiceWireFormatFactory formatFactory;
	private final ICompressionSupportFactory compressionFactory;
	private final IServiceWireHandlerRegistryFactory handlerRegistryFactory;
	private final Map<String, ?> protocolParameters;
	private final SaslProperties saslProperties;
	private final ISslContextFactory sslContextFactory;

	public ServerChannelPipelineFactory(Timer timer, IServiceWireFormatFactory formatFactory,
			ICompressionSupportFactory compressionFactory,
			IServiceWireHandlerRegistryFactory handlerRegistryFactory,
			Map<String, ?> protocolParameters,
			SaslProperties saslProperties,
			ISslContextFactory sslContextFactory) {
		this.timer = timer;
		this.formatFactory = formatFactory;
		this.compressionFactory = compressionFactory;
		this.handlerRegistryFactory = handlerRegistryFactory;
		this.protocolParameters = protocolParameters;
		this.saslProperties = saslProperties;
		this.sslContextFactory = sslContextFactory;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast(Constants.LOGGER_HANDLER, LOGGING_HANDLER);
		pipeline.addLast(Constants.NEGOTIATOR_HANDLER,
				new WireFormatNegotiatorHandler(new PipelineAssembler(), formatFactory));

		return pipeline;
	}

	private class PipelineAssembler implements IChannelPipelineAssembler {

		@Override
		public void assemple(ChannelPipeline pipeline, IServiceWireFormat wireFormat)
				throws Exception {
			// Without a context factory the protocol handler gets null and rejects START_TLS with
			// an IllegalStateException.
			final SSLContext sslContext = (sslContextFactory != null) ? sslContextFactory
					.createContext() : null;
			pipeline.addLast(Constants.DECODER_HANDLER, new MessageDecoderHandler(wireFormat));
			pipeline.addLast(Constants.ENCODER_HANDLER, new MessageEncoderHandler(wireFormat));
			// The name is referenced by ServerProtocolHandler, which inserts the idle handler before
			// it, so both take it from Constants.
			pipeline.addLast(Constants.PROTOCOL_HANDLER, new ServerProtocolHandler(timer, sslContext,
					protocolParameters));
			// When SASL is configured, its handler sits between the protocol and endpoint
			// handlers. Endpoint messages are therefore held back until authentication completes,
			// and the SaslEvents it sends upstream reach the endpoint handler.
			if (saslProperties != null)
				pipeline.addLast(Constants.SASL_HANDLER, new ServerSaslHandler(saslProperties));
			pipeline.addLast(Constants.ENDPOINT_HANDLER, new ServerEndpointHandler(wireFormat, compressionFactory,
					handlerRegistryFactory.createRegistry()));
		}

	}

}
