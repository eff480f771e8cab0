package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.ProtocolConstants;

import java.util.Properties;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;

public final class Utils {

	/**
	 * Sets the TCP_NODELAY and receive buffer options that the properties name, as child options
	 * on a server bootstrap; netty converts the string values.
	 */
	public static void setupBootstrapProperties(Bootstrap bootstrap, Properties properties)
	{
		String prefix = bootstrap instanceof ServerBootstrap ? "child." : "";
		for (String option : new String[] { Constants.TCP_NO_DELAY, Constants.RECEIVE_BUFFER_SIZE }) {
			String value = properties.getProperty(ProtocolConstants.getProtocolParameterName(option));
			if (value != null)
				bootstrap.setOption(prefix + option, value);
		}
	}
}
