/*
 * A position in a Sieve script, used to say where an error was found.
 */
package org.apache.jsieve;

import org.apache.jsieve.exception.SyntaxException;

public class ScriptCoordinate {

    private final int line;
    private final int column;

    public ScriptCoordinate(int line, int column) {
        this.line = line;
        this.column = column;
    }

    /**
     * Creates a syntax exception whose message ends with this position.
     * @param message what is wrong
     * @return the exception, for the caller to throw
     */
    public SyntaxException syntaxException(String message) {
        return new SyntaxException(message + " at line " + line + ", column " + column);
    }
}
