/*
 * Declares glob matching together with a context-aware default. The default charges quadraticCost
 * of the target and the glob to the SieveContext before delegating to the plain matches.
 */
package org.apache.jsieve.comparators;

import org.apache.jsieve.SieveContext;
import org.apache.jsieve.exception.SieveException;

public interface Matches {

    boolean matches(String string, String glob) throws SieveException;

    /**
     * Determine whether the target string is matched by the glob pattern,
     * charging the comparison to the context before performing it.
     * @param string the target string
     * @param glob the glob pattern
     * @param context the context in which the comparison is being performed
     * @return whether the target string matches the glob pattern
     * @throws SieveException when the pattern is invalid or the evaluation budget has been exceeded
     */
    default boolean matches(String string, String glob, SieveContext context) throws SieveException {
        context.chargeComparison(ComparatorUtils.quadraticCost(string, glob));
        return matches(string, glob);
    }
}
