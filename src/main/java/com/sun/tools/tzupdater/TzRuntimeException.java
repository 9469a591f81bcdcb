/*
 * Unchecked exception whose four constructors each pass their message and/or cause straight to the
 * matching RuntimeException constructor.
 */
package com.sun.tools.tzupdater;

public class TzRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 9055589896614548374L;

    public TzRuntimeException() {
        super();
    }

    public TzRuntimeException(String s) {
        super(s);
    }

    public TzRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public TzRuntimeException(Throwable cause) {
        super(cause);
    }
}
