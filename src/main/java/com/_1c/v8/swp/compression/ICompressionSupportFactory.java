package com._1c.v8.swp.compression;

/**
 * Creates compression for an endpoint encoding.
 */
public interface ICompressionSupportFactory {

	/**
	 * @param encoding the encoding an endpoint asks for, such as {@code deflate}.
	 * @return its compression, or null for an encoding this factory does not know.
	 */
	ICompressionSupport createCompression(String encoding);
}
