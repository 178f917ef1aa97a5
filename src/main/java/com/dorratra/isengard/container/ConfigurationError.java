/*
 * Error type for container configuration problems, built on the chaining error base and created
 * with a message, a cause or neither.
 */
package com.dorratra.isengard.container;

import com.dorratra.util.exception.AChainingError;

public class ConfigurationError extends AChainingError {

    private static final long serialVersionUID = 7620241849224196328L;

    public ConfigurationError() {
        super();
    }

    public ConfigurationError(String errorMessage) {
        super(errorMessage);
    }

    public ConfigurationError(Throwable t) {
        super(t);
    }
}
