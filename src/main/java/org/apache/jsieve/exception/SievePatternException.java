/*
 * A match pattern that is not valid.
 */
package org.apache.jsieve.exception;

public class SievePatternException extends SieveException {

    public SievePatternException(String message) {
        super(message);
    }
}
