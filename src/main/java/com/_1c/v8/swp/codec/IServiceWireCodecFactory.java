package com._1c.v8.swp.codec;

/**
 * Creates codecs of one version.
 */
public interface IServiceWireCodecFactory {

	/**
	 * @return the codec version, as NEGOTIATE carries it.
	 */
	int getVersion();

	/**
	 * Creates a codec of the version getVersion returns.
	 */
	IServiceWireCodec createCodec() throws ServiceWireCodecException;
}
