/*
 * A failure to read the mail being processed.
 */
package org.apache.jsieve.mail;

import org.apache.jsieve.exception.SieveException;

public class SieveMailException extends SieveException {

    public SieveMailException(String message) {
        super(message);
    }
}
