package com.dorratra.isengard.container.beans;

import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.registry.RegistryEntry;

/**
 * Implemented by beans that want to hear of streams appearing and going away.
 */
public interface IStreamNotification
{
	/**
	 * entry is the registry entry of the stream that appeared.
	 */
	void streamAvailable(StreamSpecifier stream, RegistryEntry entry);

	void streamWentAway(StreamSpecifier stream, RegistryEntry entry);
}
