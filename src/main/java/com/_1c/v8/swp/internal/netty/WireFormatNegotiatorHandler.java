package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.NegotiateMessageFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Reads the negotiate message, assembles the pipeline for the negotiated
 * wire format and then removes itself from the pipeline.
 */
public class WireFormatNegotiatorHandler extends FrameDecoder {
	
	private static final Logger LOGGER = Logger.getLogger(WireFormatNegotiatorHandler.class.getName());
	

	private final IChannelPipelineAssembler pipelineAssembler;
	
	private final IServiceWireFormatFactory wireFormatFactory;
	
	public WireFormatNegotiatorHandler(IChannelPipelineAssembler pipelineAssembler, IServiceWireFormatFactory wireFormatFactory) {
		this.pipelineAssembler = pipelineAssembler;
		this.wireFormatFactory = wireFormatFactory;
	}
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		// Waits until all 8 bytes of the negotiate message have arrived; returning null keeps the
		// partial bytes in the cumulation buffer for the next call.
		if(buffer.readableBytes() < 8) {
			return null;
		}
		// Marked so that both failure paths can rewind the buffer before the channel is closed.
		buffer.markReaderIndex();
		
		byte[] bytes = new byte[8];
		buffer.readBytes(bytes);
		NegotiateMessage message = NegotiateMessageFormat.parseMessage(bytes);
		
		// expected negotiate message magic
		if(message.getMagic() != NegotiateMessage.MAGIC) {
			LOGGER.log(Level.SEVERE, "wire format negotiate failed: " + message.toString());
			buffer.resetReaderIndex();
			channel.close();
		} else {
			try {
				IServiceWireFormat wireFormat = this.wireFormatFactory.createFormat(message.getProtocolVersion(), message.getCodecVersion());
				ChannelPipeline pipeline = ctx.getPipeline();
				// The pipeline is assembled before this handler removes itself, so the format
				// handlers are already in place when it leaves.
				this.pipelineAssembler.assemple(pipeline, wireFormat);
				pipeline.remove(this);
				// Bytes that came behind NEGOTIATE in the same read go on to the assembled handlers.
				if (buffer.readable())
					return buffer.readBytes(buffer.readableBytes());
			} catch(ServiceWireException e) {
				LOGGER.log(Level.SEVERE, "wire format negotiate failed: " + message.toString(), e);
				buffer.resetReaderIndex();
				channel.close();
			}
		}
		// Null when nothing follows NEGOTIATE or the channel is closed: the decoder emits no message
		// of its own.
		return null;
	}
}
