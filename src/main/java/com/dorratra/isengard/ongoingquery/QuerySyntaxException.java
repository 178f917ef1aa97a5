/*
 * Exception for query syntax errors, built with or without a message.
 */
package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.IsengardException;

public class QuerySyntaxException extends IsengardException {

	/**
	 * A fixed serial version keeps serialized forms of this exception compatible.
	 */
	private static final long serialVersionUID = 6191684054116345428L;

	public QuerySyntaxException() {
		super(); }

	public QuerySyntaxException(String message) {
		super(message); }

}
