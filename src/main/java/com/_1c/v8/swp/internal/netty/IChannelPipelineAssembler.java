package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;

import org.jboss.netty.channel.ChannelPipeline;

/**
 * Интерфейс сборщика канального конвейера.
 */
public interface IChannelPipelineAssembler {

    /**
     * Собрать конвейер для заданного формата сообщений.
     * @param pipeline конвейер.
     * @param format формат сообщений.
     * @throws Exception
     */
    void assemple(ChannelPipeline pipeline, IServiceWireFormat format) throws Exception;
}
