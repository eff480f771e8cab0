package com._1c.v8.swp.compression;

/**
 * Compresses and decompresses endpoint message bodies, each on its own.
 */
public interface ICompressionSupport {

	/**
	 * Compresses each body on its own before it is sent.
	 */
	IBufferDeflater getDeflater();

	IBufferInflater getInflater();
}
