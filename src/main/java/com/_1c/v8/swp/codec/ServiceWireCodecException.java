package com._1c.v8.swp.codec;

import com._1c.v8.swp.ServiceWireException;

/**
 * Data could not be encoded or decoded.
 */
public class ServiceWireCodecException extends ServiceWireException {

	private static final long serialVersionUID = 1L;

	/**
	 * Raised for data outside the codec's format, such as a negative, overlong or truncated size.
	 */
	public ServiceWireCodecException(String message) {
		super(message);
	}
}
