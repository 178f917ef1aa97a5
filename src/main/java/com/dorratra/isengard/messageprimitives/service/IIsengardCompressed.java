package com.dorratra.isengard.messageprimitives.service;

/**
 * this class marks an interface to be special "Isengard compressed". Calls
 * and results of such interfaces are sent as compressed messages.
 */
public interface IIsengardCompressed {

}
