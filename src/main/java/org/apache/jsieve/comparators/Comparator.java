/*
 * A Sieve comparator: equality, substring and glob matching under one set of semantics, looked up
 * by name through the ComparatorManager.
 */
package org.apache.jsieve.comparators;

public interface Comparator extends Equals, Contains, Matches {

    /**
     * Whether the comparator supports the substring match types :contains and :matches.
     * @return true unless a comparator says otherwise
     */
    default boolean isSubstringSupported() {
        return true;
    }
}
