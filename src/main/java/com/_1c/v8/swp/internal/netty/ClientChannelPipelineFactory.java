/*
 * Builds a new Netty pipeline for each client channel, so every channel gets its own decoding,
 * encoding, protocol, SASL and endpoint handlers. All of them except the logger share one wire
 * format made for that pipeline. The timer and protocol parameters go to the protocol handler, and
 * the compression factory goes to the endpoint handler. Upstream events pass through the handlers
 * in the order they are added, and downstream writes pass through them in reverse.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.compression.ICompressionSupportFactory;

import java.util.Map;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.util.Timer;

public class ClientChannelPipelineFactory implements ChannelPipelineFactory {

	/**
	 * Static, so one logging handler instance is shared by every pipeline this factory builds; the
	 * true argument turns on hex dumps of the buffers.
	 */
	private static final LoggingHandler LOGGER_HANDLER = new LoggingHandler(true);

	private final Timer timer;
	private final IServiceWireFormatFactory formatFactory;
	private final ICompressionSupportFactory compressionFactory;
	private final Map<String, ?> protocolParameters;

	public ClientChannelPipelineFactory(Timer timer, IServiceWireFormatFactory formatFactory,
			ICompressionSupportFactory compressionFactory, Map<String, ?> protocolParameters) {
		this.timer = timer;
		this.formatFactory = formatFactory;
		this.compressionFactory = compressionFactory;
		this.protocolParameters = protocolParameters;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		// A new format per call keeps the format shared among one channel's handlers but separate
		// between channels.
		IServiceWireFormat wireFormat = formatFactory.createFormat();

		ChannelPipeline pipeline = Channels.pipeline();

		pipeline.addLast(Constants.LOGGER_HANDLER, LOGGER_HANDLER);

		pipeline.addLast(Constants.DECODER_HANDLER, new MessageDecoderHandler(wireFormat));
		pipeline.addLast(Constants.ENCODER_HANDLER, new MessageEncoderHandler(wireFormat));
		pipeline.addLast(Constants.PROTOCOL_HANDLER, new ClientProtocolHandler(timer, wireFormat, protocolParameters));
		pipeline.addLast(Constants.SASL_HANDLER, new ClientSaslHandler());
		pipeline.addLast(Constants.ENDPOINT_HANDLER, new ClientEndpointHandler(wireFormat, compressionFactory));

		return pipeline;
	}

}
