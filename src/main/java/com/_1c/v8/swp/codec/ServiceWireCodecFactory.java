/*
 * Reports ServiceWireCodec.VERSION and makes a new, stateless ServiceWireCodec on each call.
 */
package com._1c.v8.swp.codec;

/**
 * Creates {@link ServiceWireCodec}s.
 */
public class ServiceWireCodecFactory implements IServiceWireCodecFactory {

	@Override
	public int getVersion() {
		return ServiceWireCodec.VERSION;
	}

	@Override
	public IServiceWireCodec createCodec() {
		return new ServiceWireCodec();
	}
}
