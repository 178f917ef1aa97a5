package com.dorratra.isengard.messageprimitives.service;

/**
 * An exception that occurs when the requested service could not be found.
 *
 */
public class ServiceNotFoundException extends ServiceException {

	/**
	 * Keeps t as the cause, so the underlying failure stays in stack traces.
	 */
	public ServiceNotFoundException(String message, Throwable t) {
		super(message, t);
	}

}
