/*
 * The checked exception of Sieve evaluation; the narrower exceptions of this library extend it.
 */
package org.apache.jsieve.exception;

public class SieveException extends Exception {

    public SieveException(String message) {
        super(message);
    }
}
