package com.dorratra.isengard.messageprimitives.service;

/**
 * <code>IMessageService</code> is the base interface for all client-side
 * proxies to message-based services.
 * 
 *  
 */
public interface IMessageService {
}
