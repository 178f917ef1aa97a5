package com.dorratra.isengard.postofficehub.link.net;

/**
 * Marker interface for http socket factories.
 */
public interface IHTTPSocketFactory {


} // IHTTPSocketFactory
