/*
 * Exercises Envelope.execute through a record mail that returns the values stored under the
 * lower-cased part name, or an empty list. The to helper stores one value under to and matches it
 * with i;octet and a fresh large budget against the given keys. The cases cover angle paths,
 * source routes, quoted local parts, the empty path, domains and address literals, defaults, the
 * error for an unknown part and budget charging.
 */
package org.apache.jsieve.tests.optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.jsieve.ScriptCoordinate;
import org.apache.jsieve.SieveContext;
import org.apache.jsieve.exception.SieveException;
import org.apache.jsieve.exception.SyntaxException;
import org.apache.jsieve.mail.MailAdapter;
import org.apache.jsieve.mail.optional.EnvelopeAccessors;
import org.junit.jupiter.api.Test;

class EnvelopeTest {

    /** A mail whose envelope values are keyed by part name in lower case. */
    record Mail(Map<String, List<String>> envelope) implements MailAdapter, EnvelopeAccessors {
        @Override
        public List<String> getMatchingEnvelope(String name) {
            // Lower-casing the name asked for lets the tests pass From or TO as a script would.
            return envelope.getOrDefault(name.toLowerCase(), List.of());
        }
    }

    private static boolean to(String value, String addressPart, String matchType, String... keys) throws SieveException {
        return new Envelope().execute(new Mail(Map.of("to", List.of(value))), "i;octet", addressPart, matchType,
                List.of("to"), List.of(keys), new SieveContext(new ScriptCoordinate(1, 1), 1_000_000));
    }

    @Test
    void addressPartsOfAnglePathsAndSourceRoutes() throws SieveException {
        assertTrue(to("<jdoe@example.com>", ":all", ":is", "jdoe@example.com"));
        assertTrue(to("<jdoe@example.com>", ":localpart", ":is", "jdoe"));
        assertTrue(to("<jdoe@example.com>", ":domain", ":is", "example.com"));
        // The source route before the colon is dropped, leaving only the mailbox.
        assertTrue(to("<@a,@b:jdoe@example.com>", ":all", ":is", "jdoe@example.com"));
        // A bare value without @ matches whole under :all, and :domain gives the empty string.
        assertTrue(to("admin", ":all", ":is", "admin"));
        assertTrue(to("admin", ":domain", ":is", ""));
    }

    @Test
    void quotedLocalPartsAreUnquotedAndWrittenCanonically() throws SieveException {
        // Quotes are removed for :localpart but kept for :all when the local part needs them, as
        // it does for the space.
        assertTrue(to("<\"john doe\"@example.com>", ":localpart", ":is", "john doe"));
        assertTrue(to("<\"john doe\"@example.com>", ":all", ":is", "\"john doe\"@example.com"));
        // jdoe needs no quoting, so :all writes it bare.
        assertTrue(to("<\"jdoe\"@example.com>", ":all", ":is", "jdoe@example.com"));
        // The escaped quote stays escaped inside the quoted form.
        assertTrue(to("<\"a\\\"b\"@example.com>", ":all", ":is", "\"a\\\"b\"@example.com"));
        // An empty quoted local part keeps its quotes.
        assertTrue(to("<\"\"@example.com>", ":all", ":is", "\"\"@example.com"));
    }

    @Test
    void emptyPathAndUnparseableValues() throws SieveException {
        // The null path <> gives the empty string for every address part.
        assertTrue(to("<>", ":all", ":is", ""));
        assertTrue(to("<>", ":localpart", ":is", ""));
        assertTrue(to("<>", ":domain", ":is", ""));
        // A value that does not parse as an address still matches whole under :all.
        assertTrue(to("<\"jdoe\"bar@example.com>", ":all", ":is", "\"jdoe\"bar@example.com"));
        // An empty key would be contained in any string, so false shows that no local part comes
        // out of an unparseable value.
        assertFalse(to("<\"jdoe\"bar@example.com>", ":localpart", ":contains", ""));
        // A label starting with a hyphen makes the domain unparseable.
        assertFalse(to("<jdoe@-example>", ":domain", ":contains", ""));
        // Two dots in a row make the local part unparseable.
        assertFalse(to("<a..b@example.com>", ":localpart", ":contains", ""));
    }

    @Test
    void domainsAndAddressLiterals() throws SieveException {
        // Address literals keep their brackets in the domain.
        assertTrue(to("<a@[192.0.2.1]>", ":domain", ":is", "[192.0.2.1]"));
        assertTrue(to("<a@[IPv6:::1]>", ":domain", ":is", "[IPv6:::1]"));
        // The IPv6 tag is accepted in lower case and with :: compression.
        assertTrue(to("<a@[ipv6:1:2:3::4:5:6]>", ":domain", ":contains", ""));
        // An IPv4 address is allowed as the last part of an IPv6 literal.
        assertTrue(to("<a@[IPv6:::ffff:192.0.2.1]>", ":domain", ":contains", ""));
        assertTrue(to("<a@[x-tag:text]>", ":domain", ":contains", ""));
        // Seven written groups around :: are too many for the compressed form.
        assertFalse(to("<a@[IPv6:1:2:3:4::5:6:7]>", ":domain", ":contains", ""));
        // Seven groups without :: fall one short of a full address.
        assertFalse(to("<a@[IPv6:1:2:3:4:5:6:7]>", ":domain", ":contains", ""));
        // 256 is out of range for an IPv4 octet.
        assertFalse(to("<a@[256.0.0.1]>", ":domain", ":contains", ""));
        assertFalse(to("<a@example-.com>", ":domain", ":contains", ""));
        assertFalse(to("<a@example..com>", ":domain", ":contains", ""));
    }

    @Test
    void severalValuesAndKeysWithDefaults() throws SieveException {
        // Two to values, the second in mixed case.
        Mail mail = new Mail(Map.of("from", List.of("<jdoe@example.com>"), "to", List.of("<a@example.org>", "<B@Example.Org>")));
        SieveContext context = new SieveContext(new ScriptCoordinate(1, 1), 1_000_000);
        Envelope envelope = new Envelope();
        // Defaults: i;ascii-casemap, :all, :is
        assertTrue(envelope.execute(mail, null, null, null, List.of("From", "TO"), List.of("x", "b@example.org"), context));
        // :is needs the whole address, so a prefix does not match.
        assertFalse(envelope.execute(mail, null, null, null, List.of("to"), List.of("b@example"), context));
        // Under i;octet the glob b does not match the capital B.
        assertFalse(envelope.execute(mail, "i;octet", ":localpart", ":matches", List.of("to"), List.of("b"), context));
        // from gives jdoe, which matches neither key, so to is tried next, and ? matches the
        // one-letter local part a.
        assertTrue(envelope.execute(mail, "i;octet", ":localpart", ":matches", List.of("from", "to"), List.of("b", "?"), context));
    }

    @Test
    void unknownEnvelopePartIsASyntaxErrorAtThePosition() {
        // The message is expected to end with position 3, 7.
        SieveContext context = new SieveContext(new ScriptCoordinate(3, 7), 1_000_000);
        // to is valid, but every name is validated before any is matched, so the error names cc
        // even though the mail is empty.
        SyntaxException e = assertThrows(SyntaxException.class, () -> new Envelope().execute(new Mail(Map.of()), null, null, null,
                List.of("to", "cc"), List.of("a"), context));
        assertEquals("Unknown envelope part \"cc\", expecting \"from\" or \"to\" at line 3, column 7", e.getMessage());
    }

    @Test
    void valuesAreChargedOnceForAllKeys() throws SieveException {
        // "to" and "<a@b>" cost 3 + 6 = 9 once; each :is of "b" against "x" costs 2 + 2 = 4
        Mail mail = new Mail(Map.of("to", List.of("<a@b>")));
        // Three keys tried against one value.
        List<String> keys = List.of("x", "x", "x");
        // 9 + 3 × 4 = 21, which fits the budget exactly.
        assertFalse(new Envelope().execute(mail, "i;octet", ":domain", ":is", List.of("to"), keys,
                new SieveContext(new ScriptCoordinate(1, 1), 21)));
        // With one unit less, the third key's charge brings the total to 21, which is over 20.
        assertThrows(SieveException.class, () -> new Envelope().execute(mail, "i;octet", ":domain", ":is", List.of("to"), keys,
                new SieveContext(new ScriptCoordinate(1, 1), 20)));
    }
}
