/*
 * Compresses and decompresses whole buffers with java.util.zip, one zlib stream per call. It keeps
 * no state, so it serves as its own deflater and inflater. Both methods consume all readable bytes
 * of the input and return a new dynamic buffer.
 */
package com._1c.v8.swp.compression;

import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The {@code deflate} encoding: every body is a zlib stream of its own (java.util.zip).
 */
public class DeflateCompressionSupport implements ICompressionSupport, IBufferDeflater, IBufferInflater {

	/**
	 * The encoding's name in the endpoint parameters.
	 */
	public static final String ENCODING = "deflate";

	@Override
	public IBufferDeflater getDeflater() {
		return this;
	}

	@Override
	public IBufferInflater getInflater() {
		return this;
	}

	@Override
	public ChannelBuffer deflateBuffer(ChannelBuffer buffer) throws IOException {
		ChannelBufferOutputStream out = new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer());
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		buffer.readBytes(deflater, buffer.readableBytes());
		// Closing finishes the zlib stream and writes its trailer; without it the output would be
		// cut short.
		deflater.close();
		return out.buffer();
	}

	@Override
	public ChannelBuffer inflateBuffer(ChannelBuffer buffer) throws IOException {
		ChannelBuffer result = ChannelBuffers.dynamicBuffer();
		InflaterInputStream inflater = new InflaterInputStream(new ChannelBufferInputStream(buffer));
		try {
			byte[] chunk = new byte[4096];
			int read;
			// Reads until end of stream; corrupt input raises a ZipException, an IOException, and
			// the finally block still closes the inflater.
			while ((read = inflater.read(chunk)) > 0)
				result.writeBytes(chunk, 0, read);
		} finally {
			inflater.close();
		}
		return result;
	}
}
