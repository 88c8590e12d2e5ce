/*
 * A script that breaks the rules of the language, such as an unknown envelope part.
 */
package org.apache.jsieve.exception;

public class SyntaxException extends SieveException {

    public SyntaxException(String message) {
        super(message);
    }
}
