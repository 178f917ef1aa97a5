package com.dorratra.isengard.messageprimitives.stream;

/**
 * Interface that must be implemented by the proxy used by a Publisher  
 */

interface IRawStreamPublisher
{
}
