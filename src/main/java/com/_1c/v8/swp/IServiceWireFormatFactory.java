package com._1c.v8.swp;

/**
 * Creates wire formats.
 */
public interface IServiceWireFormatFactory {

	/**
	 * @return the client's format, in the newest versions this factory serves.
	 */
	IServiceWireFormat createFormat();

	/**
	 * @param protocolVersion the protocol version a client asked for.
	 * @param codecVersion the codec version a client asked for.
	 * @return the format for those versions.
	 * @throws ServiceWireException for versions this factory does not serve.
	 */
	IServiceWireFormat createFormat(int protocolVersion, int codecVersion) throws ServiceWireException;
}
