package com._1c.v8.swp.internal.netty;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.LifeCycleAwareChannelHandler;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * A {@link SimpleChannelHandler} that keeps its context from the moment it is added, so its public
 * methods can write to the channel from the caller's thread.
 */
public class SimpleLifeCycleAwareChannelHandler extends SimpleChannelHandler implements LifeCycleAwareChannelHandler {

	/**
	 * The context this handler was added with.
	 */
	protected volatile ChannelHandlerContext context;

	@Override
	public void beforeAdd(ChannelHandlerContext ctx) throws Exception {
		// Set before the handler joins the pipeline, so no event sees a null context. Because the
		// field is volatile, threads outside the event loop see the value too.
		this.context = ctx;
	}

	@Override
	public void afterAdd(ChannelHandlerContext ctx) throws Exception {
	}

	/**
	 * Nothing to release; the context stays set after removal.
	 */
	@Override
	public void beforeRemove(ChannelHandlerContext ctx) throws Exception {
	}

	@Override
	public void afterRemove(ChannelHandlerContext ctx) throws Exception {
	}
}
