/*
 * Declares a substring test together with a context-aware default. The default charges
 * quadraticCost of the two strings to the SieveContext and then calls the plain contains, so an
 * exception raised by the charge stops the comparison before any work is done.
 */
package org.apache.jsieve.comparators;

import org.apache.jsieve.SieveContext;
import org.apache.jsieve.exception.FeatureException;
import org.apache.jsieve.exception.SieveException;

public interface Contains {

    boolean contains(String container, String content) throws FeatureException;

    /**
     * Determine whether the container contains contents, charging the comparison
     * to the context before performing it.
     * @param container The target.
     * @param content The contents to match for.
     * @param context the context in which the comparison is being performed
     * @return Whether the container contains the contents.
     * @throws SieveException when evaluation budget has been exceeded
     */
    default boolean contains(String container, String content, SieveContext context) throws SieveException {
        context.chargeComparison(ComparatorUtils.quadraticCost(container, content));
        return contains(container, content);
    }
}
