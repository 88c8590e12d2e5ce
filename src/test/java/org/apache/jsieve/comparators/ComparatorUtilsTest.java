/*
 * Checks ComparatorUtils.match, which takes a comparator name, a match type, a target and an
 * argument, across i;octet and i;ascii-casemap and the :is, :contains and :matches match types.
 * Most cases go through the local match helper, which gives each call a fresh context with a large
 * budget. That keeps charging out of the way everywhere except the budget test, which builds its
 * own small contexts to put the cost right at the limit.
 */
package org.apache.jsieve.comparators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.jsieve.ScriptCoordinate;
import org.apache.jsieve.SieveContext;
import org.apache.jsieve.exception.FeatureException;
import org.apache.jsieve.exception.SieveException;
import org.junit.jupiter.api.Test;

class ComparatorUtilsTest {

    private static final String OCTET = "i;octet";
    private static final String CASEMAP = "i;ascii-casemap";

    /**
     * Each call gets a new context, so no charge carries over from one assertion to the next.
     */
    private static boolean match(String comparator, String matchType, String target, String argument) throws SieveException {
        return ComparatorUtils.match(comparator, matchType, target, argument, new SieveContext(new ScriptCoordinate(1, 1), 1_000_000));
    }

    @Test
    void octetComparesExactly() throws SieveException {
        assertTrue(match(OCTET, ":is", "abc", "abc"));
        assertFalse(match(OCTET, ":is", "abc", "ABC"));
        assertTrue(match(OCTET, ":contains", "xabcx", "bc"));
        assertFalse(match(OCTET, ":contains", "xabcx", "BC"));
        assertTrue(match(OCTET, ":matches", "abc", "a?c"));
        assertFalse(match(OCTET, ":matches", "abc", "A*"));
    }

    @Test
    void asciiCasemapFoldsOnlyAsciiLetters() throws SieveException {
        assertTrue(match(CASEMAP, ":is", "Abc", "aBC"));
        // é and É differ only outside ASCII, so the casemap comparator leaves them unequal.
        assertFalse(match(CASEMAP, ":is", "\u00e9", "\u00c9"));
        assertTrue(match(CASEMAP, ":contains", "Hello World", "WORLD"));
        // The match ABABAC starts at index 3, inside the failed attempt that began at index 1, so
        // a search that skipped past a failed attempt would miss it.
        assertTrue(match(CASEMAP, ":contains", "xABABABAC", "ababac"));
        assertFalse(match(CASEMAP, ":contains", "Hello", "123"));
        assertTrue(match(CASEMAP, ":matches", "Hello", "h?LL*"));
        // Without a trailing star the glob must cover the whole string, and the final o is left
        // over.
        assertFalse(match(CASEMAP, ":matches", "Hello", "h?LL"));
    }

    @Test
    void globsHandleStarsQuestionMarksAndEscapes() throws SieveException {
        assertTrue(match(OCTET, ":matches", "axbyc", "a*b*c"));
        // Traced: the first * takes a, then a, b as ?, c, and the last * takes d.
        assertTrue(match(OCTET, ":matches", "aabcd", "*a?c*"));
        assertFalse(match(OCTET, ":matches", "bc", "*abc"));
        // Stars match the empty string, while ? needs exactly one character.
        assertTrue(match(OCTET, ":matches", "", "**"));
        assertFalse(match(OCTET, ":matches", "", "?"));
        // A backslash makes the following * or ? literal, so it no longer matches any other
        // character.
        assertTrue(match(OCTET, ":matches", "a*", "a\\*"));
        assertFalse(match(OCTET, ":matches", "ab", "a\\*"));
        assertTrue(match(OCTET, ":matches", "a?", "a\\?"));
        assertFalse(match(OCTET, ":matches", "ab", "a\\?"));
    }

    @Test
    void surrogatePairsCountAsOneCharacter() throws SieveException {
        // One code point written as a high and a low surrogate.
        String smiley = "\ud83d\ude00";
        // The single ? consumes the whole pair.
        assertTrue(match(OCTET, ":matches", smiley, "?"));
        assertTrue(match(OCTET, ":matches", "x" + smiley, "*?"));
        // The lone low surrogate is not found inside the pair, so :contains goes by code points,
        // not char positions.
        assertFalse(match(OCTET, ":contains", smiley, "\ude00"));
        assertFalse(match(CASEMAP, ":contains", smiley + "A", "\ude00a"));
    }

    @Test
    void longContentsAreFoundWithoutIndexOf() throws SieveException {
        // ab repeated 40 times, 80 chars in all.
        String contents = "ab".repeat(40);
        assertTrue(match(OCTET, ":contains", "a" + contents + "c", contents));
        // The extra b breaks the repetition in the middle, leaving two runs of 40 chars, each too
        // short to hold the 80-char key.
        assertFalse(match(OCTET, ":contains", "ab".repeat(20) + "b" + "ab".repeat(20), contents));
    }

    @Test
    void unknownMatchTypeGivesFalse() throws SieveException {
        // A match type other than :is, :contains and :matches gives false here rather than an
        // exception.
        assertFalse(match(OCTET, ":regex", "abc", "abc"));
    }

    @Test
    void unknownComparatorIsAFeatureException() {
        // The message names the comparator that was asked for.
        FeatureException e = assertThrows(FeatureException.class, () -> match("i;unicode-casemap", ":is", "a", "a"));
        assertTrue(e.getMessage().contains("i;unicode-casemap"));
    }

    @Test
    void comparisonsAreChargedToTheBudget() throws SieveException {
        // :is costs (2 + 1) + (3 + 1) = 7 for "ab" and "xyz" with either comparator
        assertFalse(ComparatorUtils.match(OCTET, ":is", "ab", "xyz", new SieveContext(new ScriptCoordinate(1, 1), 7)));
        // The same strings cost 7 under :contains too, and a budget of 7 allows that, since only a
        // total above the budget throws.
        assertFalse(ComparatorUtils.match(CASEMAP, ":contains", "ab", "xyz", new SieveContext(new ScriptCoordinate(1, 1), 7)));
        SieveContext small = new SieveContext(new ScriptCoordinate(1, 1), 6);
        // With one unit less the charge throws before any result is returned, with the message
        // built by chargeComparison.
        SieveException e = assertThrows(SieveException.class, () -> ComparatorUtils.match(CASEMAP, ":matches", "ab", "xyz", small));
        assertEquals("Comparison budget of 6 exceeded", e.getMessage());
    }
}
