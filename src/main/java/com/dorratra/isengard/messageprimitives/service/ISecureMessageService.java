package com.dorratra.isengard.messageprimitives.service;

/**
 * <code>ISecureMessageService</code> defines a service interface that must be
 * invoked with an <code>ISecureTransport</code>. It is crucial to use the
 * SecureMessageService class for this service to prevent security breaches.
 */
public interface ISecureMessageService extends IMessageService {

}
