/*
 * Implements Sieve string comparison for the :is, :contains and :matches match types. match
 * dispatches on the match type to a comparator that the context's comparator manager looks up by
 * name, and the static helpers give the octet semantics such comparators can build on. Work is
 * charged to the SieveContext through chargeComparison, either as a linear or quadratic estimate
 * up front or, for glob matching, as a linear charge followed by batched backtracking steps. Globs
 * are compiled to int arrays with negative codes for wildcards, and both glob and substring
 * matching treat a surrogate pair as one character. ASCII case folding touches only a to z.
 */
package org.apache.jsieve.comparators;

import java.util.Arrays;

import org.apache.jsieve.SieveContext;
import org.apache.jsieve.exception.SieveException;
import org.apache.jsieve.exception.SievePatternException;

public class ComparatorUtils {
    /** Number of backtracking steps accumulated before they are charged to the context. */
    private static final int STEPS_CHARGED_AT_ONCE = 1 << 16;
    /** Encoding in a compiled glob pattern that denotes '*'. */
    private static final int GLOB_STAR = -1;
    /** Encoding in a compiled glob pattern that denotes '?'. */
    private static final int GLOB_ANY = -2;
    /** Contents up to this length are searched for with String.indexOf when case-sensitive. */
    static final int SHORT_CONTENTS = 64;

    private ComparatorUtils() {
        super();
    }

    /**
     * Only :is is allowed with a comparator that lacks substring support; any other match type,
     * including an unknown one, raises a syntax exception at the context's current coordinate.
     */
    public static void checkMatchType(String comparatorName, String matchType, SieveContext context) throws SieveException {
        if (!matchType.equals(":is") && !context.getComparatorManager().getComparator(comparatorName).isSubstringSupported()) {
            throw context.getCoordinate().syntaxException("Comparator " + comparatorName + " cannot be used with " + matchType);
        }
    }

    /**
     * Determine whether matchTarget matches matchArgument using the rules of
     * matchType and the semantics of the named comparator.
     *
     * @param comparatorName Comparator for the determination.
     * @param matchType Either :is, :contains or :matches.
     * @param matchTarget Target string.
     * @param matchArgument String to match against the target.
     * @param context     The context.
     *
     * @return true only if the target matches the argument following the rules
     * in matchType and using the semantics of the comparator; false for an
     * unknown matchType.
     * @throws SieveException A sieve exception
     */
    public static boolean match(String comparatorName, String matchType, String matchTarget, String matchArgument, SieveContext context)
    throws SieveException {
        // Stays false when matchType is none of the three, so an unknown type fails to match
        // rather than throwing.
        boolean isMatched = false;
        if (matchType.equals(":is")) {
            isMatched = is(comparatorName, matchTarget, matchArgument, context);
        } else if (matchType.equals(":contains")) {
            isMatched = contains(comparatorName, matchTarget, matchArgument, context);
        } else if (matchType.equals(":matches")) {
            isMatched = matches(comparatorName, matchTarget, matchArgument, context);
        }
        return isMatched;
    }

    /** Estimated cost of a linear-time comparison of the two octet sequences. */
    static long linearCost(String first, String second) {
        // One is added per string so empty strings still cost something; for "ab" and "xyz" this
        // gives 3 + 4 = 7.
        return (first.length() + 1L) + (second.length() + 1L);
    }

    /** Estimated cost of a naive quadratic comparison of the two octet sequences. */
    static long quadraticCost(String first, String second) {
        // The same example gives 3 * 4 = 12, the size of a naive comparison grid.
        return (first.length() + 1L) * (second.length() + 1L);
    }

    /**
     * Determine whether the target string is matched by the glob pattern, where
     * the glob pattern may contain the wildcards ? and *.
     * @param string the target string
     * @param glob the glob pattern
     * @return whether the target string matches the glob pattern
     * @throws SievePatternException when the pattern is invalid
     */
    public static boolean matches(String string, String glob) throws SievePatternException {
        // With a null context nothing is charged; any SieveException is rethrown unchecked as
        // IllegalStateException to keep the narrower throws clause.
        try {
            return matches(string, glob, null);
        }
        catch (SieveException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Determine whether the target string is matched by the glob pattern, where
     * the glob pattern may contain the wildcards ? and *.
     * @param string the target string
     * @param glob the glob pattern
     * @param context the context in which the comparison is being performed, or null
     * @return whether the target string matches the glob pattern
     * @throws SieveException when the pattern is invalid or the evaluation budget has been exceeded
     */
    public static boolean matches(String string, String glob, SieveContext context) throws SieveException {
        return matches(string, glob, context, false);
    }

    /**
     * Determine whether the target octet string is matched by the glob pattern, where
     * the glob pattern may contain the wildcards ? and *.
     * @param string The target string
     * @param glob The glob pattern
     * @param context The context in which the comparison is being performed, or null
     * @param ignoreAsciiCase whether ASCII letters are compared case-insensitively
     * @return whether the target string matches the glob pattern
     * @throws SieveException When the pattern is invalid or the evaluation budget has been exceeded
     */
    static boolean matches(String string, String glob, SieveContext context, boolean ignoreAsciiCase) throws SieveException {
        if (context != null) {
            // Charge the linear part of the work up front; backtracking is charged as it happens
            context.chargeComparison(linearCost(string, glob));
        }
        // The glob is folded the same way as the target characters below, so every comparison
        // reduces to int equality.
        int[] pattern = compileGlob(glob, ignoreAsciiCase);
        // t indexes UTF-16 units of the target, while p indexes elements of the compiled pattern.
        int t = 0;
        int p = 0;
        // Pattern position and target position to backtrack to after the last star
        int afterStar = GLOB_STAR; // GLOB_STAR doubles as a negative "no star seen yet" sentinel
        // starMatchEnd marks where the text swallowed by the most recent star ends; each backtrack
        // grows it by one character.
        int starMatchEnd = 0;
        long uncharged = 0;
        boolean mismatch = false;
        // Position of the last star; what follows it is matched against the end of the string
        // without backtracking
        int lastStar = pattern.length - 1;
        // Scans backwards; lastStar ends at -1 for a glob without stars, so the matchesEnd
        // shortcut is then never taken.
        while (lastStar >= 0 && pattern[lastStar] != GLOB_STAR) {
            lastStar--;
        }
        final int length = string.length();
        while (t < length) {
            // compileGlob merged runs of stars, so one step over a star is enough.
            if (p < pattern.length && pattern[p] == GLOB_STAR) {
                if (p == lastStar) {
                    // After the last star, the rest of the pattern must match the end of the string
                    if (context != null) {
                        context.chargeComparison(uncharged);
                    }
                    // Example: glob "a*b*c" against "axbyc" compiles to a, star, b, star, c with
                    // lastStar 3. 'a' matches, the first star sets afterStar 2, 'x' fails against
                    // 'b' so the star swallows 'x', 'b' matches, and at t 3 the last star hands
                    // "c" to matchesEnd, which succeeds.
                    return matchesEnd(string, t, pattern, p + 1, ignoreAsciiCase);
                }
                // afterStar is at least 1 here, so once a star is seen it can never equal the
                // GLOB_STAR sentinel.
                afterStar = ++p;
                starMatchEnd = t;
                continue;
            }
            char ch = string.charAt(t);
            // Folding leaves a surrogate unchanged, so the pair can still be combined below.
            int c = ignoreAsciiCase ? toAsciiUpperCase(ch) : ch;
            int width = 1;
            if (Character.isHighSurrogate(ch) && t + 1 < length && Character.isLowSurrogate(string.charAt(t + 1))) {
                // Treat a surrogate pair as a single character
                c = Character.toCodePoint(ch, string.charAt(t + 1));
                width = 2;
            }
            // When the pattern is used up but target remains, this test fails and control falls to
            // the star or mismatch branches.
            if (p < pattern.length && (pattern[p] == GLOB_ANY || pattern[p] == c)) {
                p++;
                t += width;
            }
            else if (afterStar == GLOB_STAR) {
                // A mismatch which cannot be made up for, without backtracking
                mismatch = true;
                break;
            }
            else {
                // Backtrack so that the star swallows one more character
                if (context != null) {
                    // Charges the characters re-scanned by this retry: with starMatchEnd 1 and t
                    // 4, that is 4 steps.
                    uncharged += t - starMatchEnd + 1;
                    if (uncharged >= STEPS_CHARGED_AT_ONCE) {
                        context.chargeComparison(uncharged);
                        uncharged = 0;
                    }
                }
                p = afterStar;
                // Advances by a whole code point so that the star never ends inside a surrogate
                // pair.
                starMatchEnd += Character.charCount(string.codePointAt(starMatchEnd));
                t = starMatchEnd;
            }
        }
        // Pays the remaining backtracking steps whether the loop ended in a match or a mismatch.
        if (context != null) {
            context.chargeComparison(uncharged);
        }
        if (mismatch) {
            return false;
        }
        // Any remaining pattern must be pure stars
        while (p < pattern.length && pattern[p] == GLOB_STAR) {
            p++;
        }
        // An empty target therefore matches only an empty or all-star pattern: "" matches "*" but
        // not "?".
        return p == pattern.length;
    }

    /** Determines whether the remainder of the string matches the remainder of the pattern, without
     * backtracking, as this is done linearly. */
    private static boolean matchesEnd(String string, int start, int[] pattern, int from, boolean ignoreAsciiCase) {
        // Walks target and pattern backwards from their ends. Each pattern element consumes one
        // character or surrogate pair, and whatever lies between start and the final i is absorbed
        // by the last star. For example, "*abc" fails against "bc" because the target runs out
        // before 'a'.
        int i = string.length();
        for (int k = pattern.length - 1; k >= from; k--) {
            if (i <= start) {
                return false;
            }
            char ch = string.charAt(i - 1);
            int c = ignoreAsciiCase ? toAsciiUpperCase(ch) : ch;
            i--;
            // The pair is combined only if its high half is at or after start, so characters
            // before start are never consumed.
            if (Character.isLowSurrogate(ch) && i > start && Character.isHighSurrogate(string.charAt(i - 1))) {
                c = Character.toCodePoint(string.charAt(i - 1), ch);
                i--;
            }
            if (pattern[k] != GLOB_ANY && pattern[k] != c) {
                return false;
            }
        }
        return true;
    }

    /** Compiles a glob into numeric codes, expanding escapes and flattening runs of stars. */
    private static int[] compileGlob(String glob, boolean ignoreAsciiCase) {
        // Works on code points so that a supplementary character in the glob forms one element,
        // just as the target is read.
        final int[] codePoints = glob.codePoints().toArray();
        final int[] result = new int[codePoints.length];
        int length = 0;
        for (int i = 0; i < codePoints.length; i++) {
            final int c = codePoints[i];
            if (c == '*') {
                // A run of stars collapses to one, since "a**b" matches exactly what "a*b" does.
                if (length == 0 || result[length - 1] != GLOB_STAR) {
                    result[length++] = GLOB_STAR;
                }
            }
            else if (c == '?') {
                result[length++] = GLOB_ANY;
            }
            else if (c == '\\' && i + 1 < codePoints.length) {
                // Escaped characters are compared literally
                result[length++] = ignoreAsciiCase ? toAsciiUpperCase(codePoints[++i]) : codePoints[++i];
            }
            else {
                result[length++] = ignoreAsciiCase ? toAsciiUpperCase(c) : c;
            }
        }
        // The array was sized for the worst case of one element per code point, so it is trimmed
        // to what was filled.
        return Arrays.copyOf(result, length);
    }

    /**
     * Determine whether contents is a sub string of container.
     * @param container The target.
     * @param contents The contents to match.
     * @return Whether the container contains the contents.
     */
    public static boolean contains(String container, String contents) {
        return contains(container, contents, false);
    }

    /**
     * Determine whether the container contains contents.
     * @param container The target.
     * @param contents The contents to match.
     * @param ignoreAsciiCase whether ASCII letters are compared case-insensitively
     * @return Whether the container contains the contents.
     */
    static boolean contains(String container, String contents, boolean ignoreAsciiCase) {
        // length is read before folding; ASCII folding maps each char to one char, so it still
        // fits the upper-cased contents.
        final int length = contents.length();
        if (length == 0) {
            // Empty contents are contained in any string
            return true;
        }
        if (ignoreAsciiCase) {
            contents = toAsciiUpperCase(contents);
            // Without ASCII letters folding changes nothing, so the case-sensitive path is used;
            // contents "123" then goes to indexOf.
            if (!hasAsciiLetter(contents)) {
                ignoreAsciiCase = false;
            }
        }
        if (ignoreAsciiCase || length > SHORT_CONTENTS) {
            // KMP is used for large or case-insensitive contents, where the built-in
            // case-sensitive search does not apply
            // Construct borders, used for KMP algorithm
            final int[] border = borders(contents);
            // matched counts how many chars of contents end at position i of the container.
            int matched = 0;
            for (int i = 0; i < container.length(); i++) {
                char c = ignoreAsciiCase ? toAsciiUpperCase(container.charAt(i)) : container.charAt(i);
                // On a mismatch this falls back through the border table instead of rescanning the
                // container, which keeps the search linear.
                while (matched > 0 && contents.charAt(matched) != c) {
                    matched = border[matched - 1];
                }
                if (contents.charAt(matched) == c) {
                    matched++;
                }
                if (matched == length) {
                    // Match whole characters, not the components of a surrogate pair
                    final int end = i + 1;
                    // Example: contents equal to the low half of a surrogate pair in the container
                    // give a match whose start splits that pair, so it is rejected and the search
                    // goes on.
                    if (splitsSurrogatePair(container, end - length) || splitsSurrogatePair(container, end)) {
                        // A match partly contained in a character
                        matched = border[matched - 1];
                    }
                    else {
                        return true;
                    }
                }
            }
            return false;
        }
        // Small, case-sensitive contents: skip occurrences that split a surrogate pair
        int matched = container.indexOf(contents);
        while (matched >= 0) {
            if (!splitsSurrogatePair(container, matched) && !splitsSurrogatePair(container, matched + length)) {
                return true;
            }
            // Retries one position later so that overlapping occurrences are considered too.
            matched = container.indexOf(contents, matched + 1);
        }
        return false;
    }

    /** ASCII upper case; other characters are left unchanged. */
    static int toAsciiUpperCase(int c) {
        // Example: 'q' (113) maps to 'Q' (81); surrogates and non-ASCII letters pass through
        // unchanged.
        return c >= 'a' && c <= 'z' ? c - ('a' - 'A') : c;
    }

    private static char toAsciiUpperCase(char c) {
        return c >= 'a' && c <= 'z' ? (char) (c - ('a' - 'A')) : c;
    }

    static String toAsciiUpperCase(String string) {
        int i = 0;
        // Finds the first char that folding changes; when there is none, the same instance is
        // returned without copying.
        while (i < string.length() && toAsciiUpperCase(string.charAt(i)) == string.charAt(i)) {
            i++;
        }
        if (i == string.length()) {
            return string;
        }
        char[] chars = string.toCharArray();
        for (; i < chars.length; i++) {
            chars[i] = toAsciiUpperCase(chars[i]);
        }
        return new String(chars);
    }

    /** Whether the string contains any ASCII letters, as ASCII case-insensitive comparison reduces to
     * case-sensitive comparison in their absence. */
    private static boolean hasAsciiLetter(String upperCase) {
        for (int i = 0; i < upperCase.length(); i++) {
            final char c = upperCase.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                return true;
            }
        }
        return false;
    }

    /** ASCII case-insensitive equality. */
    static boolean equalsIgnoringAsciiCase(String string1, String string2) {
        // Compares UTF-16 units one by one, so the lengths in chars must be equal, and only a to z
        // and A to Z are folded.
        final int length = string1.length();
        if (length != string2.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (toAsciiUpperCase(string1.charAt(i)) != toAsciiUpperCase(string2.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Computes the KMP failure function. */
    private static int[] borders(String string) {
        // border[i] is the length of the longest proper prefix of the string ending at i that is
        // also a suffix; for "ABAB" the table is 0, 0, 1, 2.
        int[] border = new int[string.length()];
        int length = 0;
        for (int i = 1; i < string.length(); i++) {
            while (length > 0 && string.charAt(i) != string.charAt(length)) {
                length = border[length - 1];
            }
            if (string.charAt(i) == string.charAt(length)) {
                length++;
            }
            border[i] = length;
        }
        return border;
    }

    /** Whether the position separates the two components of a character, and hence is not a
     * permitted match position. */
    private static boolean splitsSurrogatePair(String string, int index) {
        // True only when the char before index is a high surrogate and the char at index is a low
        // surrogate; the two ends of the string never split a pair.
        return index > 0 && index < string.length()
                && Character.isHighSurrogate(string.charAt(index - 1)) && Character.isLowSurrogate(string.charAt(index));
    }

    /**
     * Determine whether string1 is equivalent to string2.
     * @param string1 The target.
     * @param string2 The contents to match.
     * @return Whether the two strings are equal.
     */
    public static boolean equals(String string1, String string2) {
        // Plain String.equals: exact, case-sensitive equality of the UTF-16 units.
        return string1.equals(string2);
    }

    public static boolean contains(String comparatorName, String container, String contents, SieveContext context) throws SieveException {
        // The named comparator's context-aware contains decides how the work is charged before it
        // compares.
        return context.getComparatorManager().getComparator(comparatorName).contains(container, contents, context);
    }

    public static boolean is(String comparatorName, String string1, String string2, SieveContext context) throws SieveException {
        // Delegates to the named comparator's context-aware equals, which decides how the work is
        // charged.
        return context.getComparatorManager().getComparator(comparatorName).equals(string1, string2, context);
    }

    public static boolean matches(String comparatorName, String string, String glob, SieveContext context) throws SieveException {
        // Delegates to the named comparator's context-aware matches, which decides how the work is
        // charged.
        return context.getComparatorManager().getComparator(comparatorName).matches(string, glob, context);
    }
}
