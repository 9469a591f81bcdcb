/*
 * Unchecked exception whose four constructors each pass their message and/or cause straight to the
 * matching RuntimeException constructor, unchanged.
 */
package com.sun.tools.tzupdater;

public class TzupdaterException extends RuntimeException {
    private static final long serialVersionUID = -2678925365391997369L;

    public TzupdaterException() {
        super();
    }

    public TzupdaterException(String s) {
        super(s);
    }

    public TzupdaterException(String message, Throwable cause) {
        super(message, cause);
    }

    public TzupdaterException(Throwable cause) {
        super(cause);
    }
}
