/*
 * Base of the tests that match values of the mail against keys with a comparator, an address part
 * and a match type.
 */
package org.apache.jsieve.tests;

import java.util.List;

import org.apache.jsieve.SieveContext;
import org.apache.jsieve.comparators.ComparatorUtils;
import org.apache.jsieve.exception.SieveException;
import org.apache.jsieve.mail.MailAdapter;

public abstract class AbstractComparatorTest {

    /**
     * Evaluates the test with the arguments a script gives it.
     * @param mail the mail being processed
     * @param comparator comparator name, or null for "i;ascii-casemap"
     * @param addressPart ":all", ":localpart" or ":domain", or null for ":all"
     * @param matchType ":is", ":contains" or ":matches", or null for ":is"
     * @param headerNames the names of the values to match, tried in order
     * @param keys the keys to match against
     * @param context the context of this evaluation
     * @return true at the first name whose values match any key, else false
     * @throws SieveException when an argument is invalid or the evaluation budget has been exceeded
     */
    public boolean execute(MailAdapter mail, String comparator, String addressPart, String matchType,
            List<String> headerNames, List<String> keys, SieveContext context) throws SieveException {
        // RFC 5228 defaults
        if (comparator == null) {
            comparator = "i;ascii-casemap";
        }
        if (addressPart == null) {
            addressPart = ":all";
        }
        if (matchType == null) {
            matchType = ":is";
        }
        ComparatorUtils.checkMatchType(comparator, matchType, context);
        validateHeaderNames(headerNames, context);
        for (String headerName : headerNames) {
            if (match(mail, addressPart, comparator, matchType, headerName, keys, context)) {
                return true;
            }
        }
        return false;
    }

    /** Throws a SieveException when a header name is not one this test accepts. */
    protected abstract void validateHeaderNames(List<String> headerNames, SieveContext context) throws SieveException;

    /** Whether a value named headerName matches key. */
    protected abstract boolean match(MailAdapter mail, String addressPart, String comparator, String matchType,
            String headerName, String key, SieveContext context) throws SieveException;

    /** Whether a value named headerName matches any of the keys. */
    protected abstract boolean match(MailAdapter mail, String addressPart, String comparator, String matchType,
            String headerName, List<String> keys, SieveContext context) throws SieveException;
}
