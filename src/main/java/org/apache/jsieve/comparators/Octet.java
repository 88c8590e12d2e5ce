/*
 * Compares strings by exact UTF-16 equality, substring search and glob matching, all delegated to
 * ComparatorUtils. Its context-aware equals and contains charge the linear cost estimate rather
 * than the quadratic one used by the defaults in Equals and Contains. Its context-aware matches
 * passes the context on, so glob matching charges its own backtracking.
 */
package org.apache.jsieve.comparators;

import org.apache.jsieve.SieveContext;
import org.apache.jsieve.exception.SieveException;
import org.apache.jsieve.exception.SievePatternException;

public class Octet implements Comparator {

    @Override
    public boolean equals(String string1, String string2) {
        return ComparatorUtils.equals(string1, string2);
    }

    @Override
    public boolean equals(String string1, String string2, SieveContext context) throws SieveException {
        // For "ab" and "xyz" this charges 7 rather than 12.
        context.chargeComparison(ComparatorUtils.linearCost(string1, string2));
        return equals(string1, string2);
    }

    @Override
    public boolean contains(String container, String content) {
        return ComparatorUtils.contains(container, content);
    }

    @Override
    public boolean matches(String string, String glob) throws SievePatternException {
        return ComparatorUtils.matches(string, glob);
    }

    @Override
    public boolean contains(String container, String content, SieveContext context) throws SieveException {
        context.chargeComparison(ComparatorUtils.linearCost(container, content));
        return contains(container, content);
    }

    @Override
    public boolean matches(String string, String glob, SieveContext context) throws SieveException {
        return ComparatorUtils.matches(string, glob, context);
    }
}
