package com._1c.v8.swp.compression;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Decompresses a buffer.
 */
public interface IBufferInflater {

	/**
	 * @param buffer the readable bytes to decompress; they are read.
	 * @return the decompressed bytes.
	 * @throws IOException if the bytes are not compressed data.
	 */
	ChannelBuffer inflateBuffer(ChannelBuffer buffer) throws IOException;
}
