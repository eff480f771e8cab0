package com._1c.v8.swp.internal.netty;

import java.util.Properties;

import org.jboss.netty.bootstrap.Bootstrap;

public final class Utils {

	/**
	 * Currently does nothing; the bootstrap and properties are left unchanged.
	 */
	public static void setupBootstrapProperties(Bootstrap bootstrap, Properties properties)
	{
	}
}
