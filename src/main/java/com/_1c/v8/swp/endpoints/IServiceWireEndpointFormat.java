package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.codec.ServiceWireCodecException;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Writes and reads the messages of one service.
 */
public interface IServiceWireEndpointFormat {

	ChannelBuffer formatMessage(IServiceWireEndpointMessage msg) throws ServiceWireCodecException;

	/**
	 * Throws ServiceWireCodecException for bytes that don't fit the service's format.
	 */
	IServiceWireEndpointMessage parseMessage(ChannelBuffer buffer) throws ServiceWireCodecException;
}
