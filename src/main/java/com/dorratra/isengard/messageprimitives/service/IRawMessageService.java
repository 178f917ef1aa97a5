package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.IRawMethodHandler;

/**
 * <code>IRawMessageService</code> defines the interface for MessageServices
 * directly handling their message reception without MessageService processing
 * in between.
 */
public interface IRawMessageService extends IMessageService,
    IRawMethodHandler {

}
