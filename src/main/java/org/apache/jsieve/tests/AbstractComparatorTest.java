/*
 * Base of the tests that match values of the mail against keys with a comparator, an address part
 * and a match type.
 */
package org.apache.jsieve.tests;

import java.util.List;

import org.apache.jsieve.SieveContext;
import org.apache.jsieve.exception.SieveException;
import org.apache.jsieve.mail.MailAdapter;

public abstract class AbstractComparatorTest {

    /** Throws a SieveException when a header name is not one this test accepts. */
    protected abstract void validateHeaderNames(List<String> headerNames, SieveContext context) throws SieveException;

    /** Whether a value named headerName matches key. */
    protected abstract boolean match(MailAdapter mail, String addressPart, String comparator, String matchType,
            String headerName, String key, SieveContext context) throws SieveException;

    /** Whether a value named headerName matches any of the keys. */
    protected abstract boolean match(MailAdapter mail, String addressPart, String comparator, String matchType,
            String headerName, List<String> keys, SieveContext context) throws SieveException;
}
