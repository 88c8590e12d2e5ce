/*
 * Looks up the comparators this library supports by their registered names.
 */
package org.apache.jsieve.comparators;

import org.apache.jsieve.exception.FeatureException;

public class ComparatorManager {

    private final Comparator octet = new Octet();
    private final Comparator asciiCasemap = new AsciiCasemap();

    /**
     * Returns the comparator registered under name.
     * @param name "i;octet" or "i;ascii-casemap"
     * @return the comparator
     * @throws FeatureException when no comparator has that name
     */
    public Comparator getComparator(String name) throws FeatureException {
        if (name.equals("i;octet")) {
            return octet;
        }
        if (name.equals("i;ascii-casemap")) {
            return asciiCasemap;
        }
        throw new FeatureException("Unknown comparator \"" + name + "\"");
    }
}
