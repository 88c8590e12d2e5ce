/*
 * A feature that the script asks for and that is not supported, such as an unknown comparator.
 */
package org.apache.jsieve.exception;

public class FeatureException extends SieveException {

    public FeatureException(String message) {
        super(message);
    }
}
