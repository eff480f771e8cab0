/*
 * Returns a new DeflateCompressionSupport when the name equals deflate exactly, case included, and
 * null for any other name or null.
 */
package com._1c.v8.swp.compression;

/**
 * Serves the {@code deflate} encoding.
 */
public class CompressionSupportFactory implements ICompressionSupportFactory {

	@Override
	public ICompressionSupport createCompression(String encoding) {
		return DeflateCompressionSupport.ENCODING.equals(encoding) ? new DeflateCompressionSupport() : null;
	}
}
