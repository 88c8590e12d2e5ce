/*
 * The i;ascii-casemap comparator: as Octet, but the ASCII letters a to z and A to Z are compared
 * without regard to case, through the case-folding helpers of ComparatorUtils. Its context-aware
 * equals and contains charge the linear cost estimate; its context-aware matches passes the context
 * on, so glob matching charges its own backtracking.
 */
package org.apache.jsieve.comparators;

import org.apache.jsieve.SieveContext;
import org.apache.jsieve.exception.SieveException;

public class AsciiCasemap implements Comparator {

    /** ASCII upper case of the string; other characters are left unchanged. */
    public static String toAsciiUpperCase(String string) {
        return ComparatorUtils.toAsciiUpperCase(string);
    }

    @Override
    public boolean equals(String string1, String string2) {
        return ComparatorUtils.equalsIgnoringAsciiCase(string1, string2);
    }

    @Override
    public boolean equals(String string1, String string2, SieveContext context) throws SieveException {
        context.chargeComparison(ComparatorUtils.linearCost(string1, string2));
        return equals(string1, string2);
    }

    @Override
    public boolean contains(String container, String content) {
        return ComparatorUtils.contains(container, content, true);
    }

    @Override
    public boolean contains(String container, String content, SieveContext context) throws SieveException {
        context.chargeComparison(ComparatorUtils.linearCost(container, content));
        return contains(container, content);
    }

    @Override
    public boolean matches(String string, String glob) throws SieveException {
        return ComparatorUtils.matches(string, glob, null, true);
    }

    @Override
    public boolean matches(String string, String glob, SieveContext context) throws SieveException {
        return ComparatorUtils.matches(string, glob, context, true);
    }
}
