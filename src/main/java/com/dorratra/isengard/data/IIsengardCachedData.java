package com.dorratra.isengard.data;

/**
 * Marker interface for data that may be cached by Isengard.  Has no methods.
 */
public interface IIsengardCachedData
{
}
