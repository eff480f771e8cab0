package com._1c.v8.swp.endpoints;

/**
 * A message of a service, which its endpoint format writes and reads.
 */
public interface IServiceWireEndpointMessage {
}
