package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;

/**
 * Creates the format of a service's messages.
 */
public interface IServiceWireEndpointFormatFactory {

	/**
	 * @param codec the connection's codec.
	 * @return the format.
	 * @throws ServiceWireCodecException if the format can't be made.
	 */
	IServiceWireEndpointFormat createFormat(IServiceWireCodec codec) throws ServiceWireCodecException;
}
