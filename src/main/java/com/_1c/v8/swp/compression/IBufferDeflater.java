package com._1c.v8.swp.compression;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Compresses a buffer.
 */
public interface IBufferDeflater {

	/**
	 * @param buffer the readable bytes to compress; they are read.
	 * @return the compressed bytes.
	 * @throws IOException if compression fails.
	 */
	ChannelBuffer deflateBuffer(ChannelBuffer buffer) throws IOException;
}
