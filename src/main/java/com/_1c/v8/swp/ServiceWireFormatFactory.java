package com._1c.v8.swp;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;

/**
 * Serves {@link ServiceWireFormat#VERSION} on the codec factory's version.
 */
public class ServiceWireFormatFactory implements IServiceWireFormatFactory {

	private final IServiceWireCodecFactory codecFactory;
	private final IThrowableResolver throwableResolver;

	/**
	 * @param codecFactory makes the codecs.
	 * @param throwableResolver turns causes read off the wire into throwables, may be null.
	 */
	public ServiceWireFormatFactory(IServiceWireCodecFactory codecFactory, IThrowableResolver throwableResolver) {
		// A null factory fails here, at construction, instead of at the first format or codec
		// call.
		if (codecFactory == null)
			throw new IllegalArgumentException("codecFactory");
		this.codecFactory = codecFactory;
		this.throwableResolver = throwableResolver;
	}

	@Override
	public IServiceWireFormat createFormat() {
		// Each call returns a new format. All formats share the codec factory and resolver.
		return new ServiceWireFormat(codecFactory, throwableResolver);
	}

	@Override
	public IServiceWireFormat createFormat(int protocolVersion, int codecVersion) throws ServiceWireException {
		// Both versions must match exactly. For example, protocol 1 with any other codec version
		// is refused, because only one pair is served.
		if (protocolVersion != ServiceWireFormat.VERSION || codecVersion != codecFactory.getVersion())
			throw new ServiceWireException("unsupported protocol version " + protocolVersion
					+ " or codec version " + codecVersion);
		// The only pair served is the newest, so the client's format is also the right one here.
		return createFormat();
	}
}
