/*
 * Evaluates one envelope test on the envelope values given on the command line, and prints true or
 * false. Run after the build:
 *   java -cp target/classes examples/EnvelopeExample.java from='<jdoe@example.com>' to='<a@example.org>' to='<"b c"@example.org>' :domain :is to example.org
 * Arguments: envelope values as from=VALUE or to=VALUE, each repeatable; then the optional tags
 * :comparator NAME, an address part and a match type; then the envelope-part list and the key
 * list, each one argument with the items separated by commas.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jsieve.ScriptCoordinate;
import org.apache.jsieve.SieveContext;
import org.apache.jsieve.comparators.AsciiCasemap;
import org.apache.jsieve.exception.SieveException;
import org.apache.jsieve.mail.MailAdapter;
import org.apache.jsieve.mail.optional.EnvelopeAccessors;
import org.apache.jsieve.tests.optional.Envelope;

public class EnvelopeExample {

    /** The envelope values, keyed by the part name in ASCII upper case. */
    record Mail(Map<String, List<String>> envelope) implements MailAdapter, EnvelopeAccessors {
        @Override
        public List<String> getMatchingEnvelope(String name) {
            return envelope.getOrDefault(AsciiCasemap.toAsciiUpperCase(name), List.of());
        }
    }

    public static void main(String[] args) {
        Map<String, List<String>> envelope = new HashMap<>();
        int i = 0;
        for (; i < args.length && args[i].contains("="); i++) {
            int equals = args[i].indexOf('=');
            envelope.computeIfAbsent(AsciiCasemap.toAsciiUpperCase(args[i].substring(0, equals)), name -> new ArrayList<>())
                    .add(args[i].substring(equals + 1));
        }
        String comparator = null, addressPart = null, matchType = null;
        for (; i < args.length - 2; i++) {
            if (args[i].equals(":comparator")) {
                comparator = args[++i];
            } else if (List.of(":all", ":localpart", ":domain").contains(args[i])) {
                addressPart = args[i];
            } else {
                matchType = args[i];
            }
        }
        if (args.length - i != 2) {
            System.err.println("usage: [from=VALUE|to=VALUE]... [:comparator NAME] [ADDRESS-PART] [MATCH-TYPE] PARTS KEYS");
            System.exit(2);
        }
        SieveContext context = new SieveContext(new ScriptCoordinate(1, 1), 1_000_000);
        try {
            System.out.println(new Envelope().execute(new Mail(envelope), comparator, addressPart, matchType,
                    List.of(args[i].split(",")), List.of(args[i + 1].split(",")), context));
        } catch (SieveException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
