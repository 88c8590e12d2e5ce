/*
 * Declares an equality test together with a context-aware default. The default charges
 * quadraticCost of both strings, for example 12 for "ab" and "xyz", and only then calls the plain
 * equals.
 */
package org.apache.jsieve.comparators;

import org.apache.jsieve.SieveContext;
import org.apache.jsieve.exception.SieveException;

public interface Equals {

    boolean equals(String string1, String string2);

    /**
     * Determine whether string1 is equivalent to string2,
     * charging the comparison to the context before performing it.
     * @param string1 A string which might or might not be equal to string2
     * @param string2 A string which might or might not be equal to string1
     * @param context the context in which the comparison is being performed
     * @return Whether string1 is equivalent to string2
     * @throws SieveException when evaluation budget has been exceeded
     */
    default boolean equals(String string1, String string2, SieveContext context) throws SieveException {
        context.chargeComparison(ComparatorUtils.quadraticCost(string1, string2));
        return equals(string1, string2);
    }
}
