/*
 * Implements the Sieve envelope test: for each key, it fetches the named envelope values from the
 * mail, reduces each value to the part the script asked for, and passes that text to
 * ComparatorUtils.match with the chosen comparator and match type. Each value first loses its
 * angle brackets and source route in address. mailboxParts then splits it into local-part and
 * domain, using an RFC 5321 grammar check built from the small static predicates below.
 * validateHeaderNames limits envelope parts to "from" and "to" in any ASCII case. The list-of-keys
 * match charges the context once for the values' size, then tries keys in order until one value
 * matches.
 */
package org.apache.jsieve.tests.optional;

import java.util.List;

import org.apache.jsieve.SieveContext;
import org.apache.jsieve.comparators.AsciiCasemap;
import org.apache.jsieve.comparators.ComparatorUtils;
import org.apache.jsieve.exception.SieveException;
import org.apache.jsieve.mail.MailAdapter;
import org.apache.jsieve.mail.SieveMailException;
import org.apache.jsieve.mail.optional.EnvelopeAccessors;
import org.apache.jsieve.tests.AbstractComparatorTest;

/**
 * <p>Optional <code>envelope</code> test.</p>
 * <p>This class implements the optional Sieve Extension "envelope" 
 * specified in RFC 5228.
 * The extension allows the use of the "envelope" test to test
 * SMTP/LMTP envelope parts.</p>
 *  
 * <p>Usage format is: envelope [COMPARATOR] [ADDRESS-PART]       
 *                                  [MATCH-TYPE]  <envelope-part: string-list>  
 *                                  <key-list: string-list>;</p>
 * 
 * <p>https://tools.ietf.org/html/rfc5228#page-37
 * <a href="https://tools.ietf.org/html/rfc5228#page-37">Section 5.7</a> 
 * of RFC 5228 specifies the allowable parameters.</p>
 * 
 */
public class Envelope 
    extends AbstractComparatorTest
{

    /**
     * Extracts the {@code addr-spec} <a href="https://tools.ietf.org/html/rfc5321#section-4.1.2">RFC 5321</a>
     * portion from an {@code ENVELOPE} value for {@code MAIL FROM:} and
     * {@code RCPT TO:}, which can consist of an {@code addr-spec} enclosed in angle-brackets
     * optionally preceded by an {@code A-d-l} <a href="https://tools.ietf.org/html/rfc5321#section-4.1.1">RFC 5321</a>.
     *
     * Examples:
     * {@code <foo>} -> {@code foo}
     * {@code <@a,@b:foo>} -> {@code foo}
     *
     * @param envelopeValue {@code ENVELOPE} value from {@code MAIL FROM:} and {@code RCPT TO:}
     * @return the {@code addr-spec} portion
     */
    private static String address(String envelopeValue) {
      // strip angle-brackets
      String path = envelopeValue;
      // The length check keeps a lone "<" from being sliced as both opener and closer; a value
      // without both brackets, such as "foo", passes through unchanged.
      if (path.length() >= 2 && path.startsWith("<") && path.endsWith(">"))
        path = path.substring(1, path.length() - 1);

      // strip {@code A-d-l} portion, as it is always ignored for SMTP/LMTP
      int routeEnd = path.startsWith("@") ? path.indexOf(':') : -1;
      // With no route present, routeEnd is -1 and substring(0) keeps the whole path; a path that
      // starts with "@" but has no ":" also gives -1 and is kept whole. Trace for "<@a,@b:foo>":
      // the path "@a,@b:foo" has ':' at index 5, so substring(6) yields "foo".
      return path.substring(routeEnd + 1);
    }

    /**
     * Extracts the local-part and the (optional) domain part from a RFC 5321
     * {@code Mailbox}.
     * <p>
     * The {@code address} is assumed to be either the empty string (the
     * "name-less" SMTP/LMTP {@code Mailbox}) or an {@code addr-spec} whose
     * local-part is non-empty. The following are allowed syntaxes:
     * <ul>
     * <li>atom
     * <li>atom {@code @} Domain
     * <li>quoted-string
     * <li>quoted-string {@code @} Domain
     * </ul>
     * For producing an array where the first element is the local-part (maybe
     * empty for the name-less mailbox) and the second element the domain (empty
     * if the input lacks a "domain''), in the above listed syntaxes only {@code @}
     * and the enclosing {@code DQUOTE} marks are removed and quoted-pairs are
     * replaced by their second character, but no other decoding or
     * interpretation occurs.
     * <p>
     * If the input fails to parse as a syntax mentioned above then {@code null} is
     * returned.
     * 
     * Examples:
     * <ul>
     * <li>{@code jdoe@example.com} -> {@code {"jdoe", "example.com"}}
     *   <li>{@code "jdoe"@example.com} -> {@code {"jdoe", "example.com"}}
     *   <li>{@code admin} -> {@code {"admin", ""}}
     *   <li>{@code "admin"} -> {@code {"admin", ""}}
     *   <li>{@code} (empty) -> {@code {"", ""}}
     *   <li>{@code ""} -> {@code {"", ""}}
     * </ul>
     * Not Mailboxes:
     * <ul>
     *   <li>{@code "jdoe"bar@example.com} -> {@code null}
     *   <li>{@code "jdoe ""bar""@example.com} -> {@code null}
     *   <li>{@code jdoe@-example} -> {@code null}
     * </ul>
     * 
     * @param address a valid RFC 5321 {@code Mailbox} string
     * @return two elements array reference or {@code null}
     */
    private static String[] mailboxParts(String address) {
      // An empty address, as from "<>", is the name-less mailbox, so it yields two empty parts
      // instead of reaching localPartEnd, which reads charAt(0).
      if (address.isEmpty())
        return new String[]{"", ""};

      int localEnd = localPartEnd(address);
      
      // localPartEnd reports 0 for every failure, which is unambiguous because a valid local-part
      // is never zero characters long; a quoted one takes at least its two quotes.
      if (localEnd==0)
        return null; // No valid local-part at the start
      
      // The whole string is the local-part, so there is no domain; "admin" gives {"admin", ""}.
      if (localEnd == address.length())
        return new String[]{unquoted(address),""};
      
      // localEnd is below the length here, so localEnd + 1 never exceeds it; a trailing "@" leaves
      // an empty domain, which isDomain rejects.
      String domain = address.substring(localEnd + 1);

      if (address.charAt(localEnd) != '@' || !isDomain(domain))
        return null;

      return new String[]{unquoted(address.substring(0, localEnd)),domain};
    }

    /*
     * Unquote the local-part, if needed. The enclosing DQUOTEs are removed and
     * quoted-pairs are replaced by their second element. No other decoding or
     * interpretation for the local-part is performed.
     */
    private static String unquoted(String localPart) {
      if (!localPart.startsWith("\""))
        return localPart;

      StringBuilder content = new StringBuilder(localPart.length());
      // The loop runs from 1 to length - 2, skipping both enclosing quotes. It relies on
      // localPartEnd having checked that every backslash has a following character, so the ++i
      // below stays before the closing quote. For the text "a\"b", quotes included, the result is
      // a"b.
      for (int i=1;i < localPart.length() - 1; ++i) {
        char c = localPart.charAt(i);
        if (c != '\\')
          content.append(c);
        else
          content.append(localPart.charAt(++i));
      }
      return content.toString();
    }

    /*
     * RFC 5321, Section 4.1.2, Command Argument Syntax
     * 
     * local-part =  Not more than 64 characters, see RFC 5321 Section 4.5.3.1.
     * 
     * Local-part = Dot-string / Quoted-string ; MAY be case-sensitive
     * Dot-string = Atom *("." Atom) Atom = 1*atext
     *
     * Returns the end index of the local-part, or 0 if there is no valid one.
     */
    private static int localPartEnd(String address) {
      // A quoted local-part ends at the first unescaped DQUOTE, and the returned index points just
      // past it; for the text "jdoe"@x it is 6.
      if (address.charAt(0) == '"') {
        // Quoted-string
        // RFC 5321, Section 4.1.2: Quoted-string = DQUOTE *QcontentSMTP DQUOTE
        for (int i = 1; i < address.length(); ++i) {
          char c = address.charAt(i);
          if (c == '"')
            return i + 1;
          
          // A backslash with a following character forms a quoted-pair whose second character must
          // be printable ASCII (32 to 126); a backslash at the very end falls to isQtext, which
          // rejects it.
          if (c == '\\' && i+1 < address.length()) {
            if (address.charAt(i+1) < 32 || address.charAt(i+1) > 126)
              return 0; // Expecting a quoted-pair
            ++i;
          } else if (!isQtext(c)) {
            return 0; // Expecting a qtext
          }
        }
        // Reached when the input ends before a closing quote.
        return 0; // Expecting a closing dquote
      } else {
        // Dot-string
        boolean atomExpected = true; // at the start and after each dot
        // Scans atext runs separated by single dots. atomExpected is true at the start and right
        // after each dot, so empty atoms, as in "a..b", ".a" or "a.@x", produce 0.
        for (int i = 0; i < address.length(); ++i) {
          char c = address.charAt(i);
          if (isAtext(c))
            atomExpected = false;
          else if (c == '.' && !atomExpected)
            atomExpected = true;
          else
            return atomExpected ? 0 : i; // Not an atext or dot, expecting atom.
        }
        // A string made only of atext and dots ends the local-part at its full length, unless it
        // ends with a dot, as "a." does, which gives 0.
        return atomExpected ? 0 : address.length();
      }
    }

    /*
     * Writes a mailbox in its canonical form: the local-part as it is when it is a Dot-string,
     * else as a Quoted-string, followed by "@" and the domain when there is one.
     */
    private static String canonicalAddress(String localPart, String domain) {
      String local = !localPart.isEmpty() && localPart.charAt(0) != '"' && localPartEnd(localPart) == localPart.length()
          ? localPart : "\"" + localPart.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
      return domain.isEmpty() ? local : local + "@" + domain;
    }

    /*
     * RFC 5321 Domain: dot-separated labels of letters, digits and hyphens,
     * or a bracketed address literal.
     */
    private static boolean isDomain(String domain) {
      // A bracketed literal needs at least one character inside the brackets; that inner text is
      // checked by isAddressLiteral.
      if (domain.startsWith("[")) {
        return domain.length() >= 3 && domain.endsWith("]")
            && isAddressLiteral(domain.substring(1, domain.length() - 1));
      }
      
      // "ldh-str", alphanumerics and hyphens
      int labelStart = 0, i=0;
      // The loop runs one step past the last character, so the end of the string acts like a dot
      // and closes the last label. Trace for "example.com": the dot at 7 closes "example" and sets
      // labelStart to 8, and i == 11 closes "com".
      while (i <= domain.length()) {
        if (i != domain.length() && domain.charAt(i) != '.') {
          // Label characters are ASCII letters, digits and hyphens, plus any char at or above 128
          // through isLetterOrDigit.
          if (!( isLetterOrDigit(domain.charAt(i)) || domain.charAt(i) == '-'))
            return false;
        } else {
          // A label is rejected when it is empty, so "", "a..b", ".a" and "a." all fail, or when
          // it starts or ends with a hyphen, as in "-example".
          if (i == labelStart || domain.charAt(labelStart) == '-' || domain.charAt(i - 1) == '-')
            return false;
          labelStart=i+1;
        }
        ++i;
      }
      return true;
    }

    /*
     * RFC 5321 defines possibly non-IP literal address literals; besides IPv4 and
     * the IPV6 tag, any other tag is accepted as a General-address-literal.
     */
    private static boolean isAddressLiteral(String literal) {
      // Without a colon the literal can only be IPv4; the first colon splits tag from content, so
      // "IPv6:::1" gives the tag "IPv6" and the content "::1".
      int colon = literal.indexOf(':');
      if (colon < 0)
        return isIpv4(literal);
      
      String tag = literal.substring(0, colon);
      String content = literal.substring(colon + 1);
      
      // The IPv6 tag is matched without regard to ASCII case.
      if (AsciiCasemap.toAsciiUpperCase(tag).equals("IPV6"))
        return isIpv6(content);
      
      // Any other tag must be an ldh-str, and the content must be non-empty printable ASCII other
      // than "[", "\" and "]".
      if (!isLdhStr(tag) || content.isEmpty())
        return false;
      
      for(int i=0;i<content.length();++i) {
        char c = content.charAt(i);
        if (c<'!' || c >'~' || c=='[' || c=='\\' || c==']')
          return false;
      }
      return true; // Future standardized tag
    }
    
    private static boolean isIpv4(String address) {
      // Not supporting non-canonical, see RFC 3986, Section 7.4.
      String[] numbers = address.split("\\.",-1);
      
      if (numbers.length != 4)
        return false;
      
      for(String number:numbers) {
        if (number.isEmpty() || number.length() > 3 || !isDigits(number) || Integer.parseInt(number) > 0xff)
          return false;
      }         
      return true;
    }
    
    private static boolean isIpv6(String address) {
      final int colon2 = address.indexOf("::");
      
      if (colon2 < 0) {
        return groupCount(address,true) == 8;
      }

      // Around "::" the left side may hold only hex groups, while the right side may end in IPv4.
      // A second "::" on the right is rejected, and either side may be empty, as in "::1".
      String left = address.substring(0, colon2);
      String right = address.substring(colon2 + 2);
      
      if (right.contains("::"))
        return false;
      
      int leftGroups = left.isEmpty()? 0 : groupCount(left,false);
      int rightGroups = right.isEmpty()? 0 : groupCount(right,true);

      // Groups from both sides together may number at most six, so "1:2:3::4:5:6" passes while
      // "1:2:3:4::5:6:7" fails.
      return !(leftGroups < 0 || rightGroups < 0 || (leftGroups + rightGroups) > 6);     
    }
    
    /**
     * Returns the number of 16-bit groups, or -1 when any part is empty or is not one to four hex
     * digits. Only the last part may be an IPv4 address, worth two groups, and only when allowIpv4
     * is set and that part contains a dot.
     */
    private static int groupCount(String groups,boolean allowIpv4) {
      String[] parts = groups.split(":",-1);
      
      int count = 0;
      for(int p=0;p<parts.length;++p) {
        String part = parts[p];
        if (allowIpv4 && p == parts.length -1 && part.indexOf('.') >= 0) {
          if (isIpv4(part))
            count += 2;
          else
            return -1;
        } else if (part.isEmpty() || part.length() > 4 || !isHexDigits(part)) {
          return -1;
        } else
          ++count;
      }
      return count;
    }

    /**
     * Accepts only ASCII, a non-empty string and no trailing hyphen; a leading hyphen is not
     * checked here.
     */
    private static boolean isLdhStr(String string) {
      if (string.isEmpty() || string.charAt(string.length() - 1)=='-')
        return false;
      
      for(int i=0;i<string.length();++i) {
        char c = string.charAt(i);
        if (!((c>='a' && c<='z')||(c>='A' && c<='Z')||(c >= '0' && c<='9')||c=='-'))
          return false;
      }
      return true;
    }
    
    /**
     * An empty string counts as all digits, so callers check emptiness themselves.
     */
    private static boolean isDigits(String string) {
      for(int i=0;i<string.length();++i) {
        if (string.charAt(i)<'0' || string.charAt(i)>'9') 
            return false;
      }
      return true;
    }
    
    private static boolean isHexDigits(String string) {
      for(int i=0;i<string.length();++i) {
        char c = string.charAt(i);
        if (!((c>='0' && c<='9')||(c>='a' && c<='f')||(c >= 'A' && c<='F')))
          return false;
      }
      return true;
    }

    /**
     * Besides ASCII letters and digits, every char at or above 128 passes, so non-ASCII text is
     * accepted in atoms and domain labels.
     */
    private static boolean isLetterOrDigit(char c) {
      return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' &&  c <= '9' || c>=128;
    }

    /*
     * RFC 5321 atext  = ALPHA / DIGIT / US-ASCII non-alphanumeric printable
     * characters except SP, DQUOTE, "(),.:;<>@[\]
     */
    private static boolean isAtext(char c) {
      return isLetterOrDigit(c) ||  "!#$%&'*+-/=?^_`{|}~".indexOf(c) >= 0;
    }

    /*
     * RFC 5321 qtextSMTP = any ASCII graphic or space, not including the quote character 
     * or backslash
     */
    private static boolean isQtext(char c) {
      // && binds tighter than ||, so this accepts printable ASCII except quote and backslash, or
      // any char at or above 128.
      return c >= 32  && c <= 126 && c != '"'  && c != '\\'|| c >= 128;
    }
    
    /**
     * Returns the envelope values identified by <code>valueName</code>.
     * 
     * @param mail
     *            <code>MailAdapter</code>, not null.
     * @param valueName
     *            name of the SMTP/LMTP value to be returned.
     * @return the envelope values identified by
     *         <code>valueName</code>, maybe empty.
     * @throws SieveMailException
     */
	protected List<String> getMatchingValues(MailAdapter mail, String valueName) throws SieveMailException {
		// The mail must implement EnvelopeAccessors, or the cast throws ClassCastException; the
		// accessor's list is returned as it is.
		return ((EnvelopeAccessors) mail).getMatchingEnvelope(valueName);
	}
	
	/**
     * Validates a list of envelope parts to ensure that they are valid parts
     * and throws a {@link org.apache.jsieve.exception.SieveException}
     * if not.
     * 
     * @param envelopeParts <code>List</code> of <code>String</code>s,
     * not null.
     * @param context <code>SieveContext</code>, not null.
     * @throws SieveException 
     */
	@Override
	protected void validateHeaderNames(List<String> envelopeParts, SieveContext context) throws SieveException {
		// Check that envelope-item is part recognized by this test
        for (String envelopePart : envelopeParts) {
            // Part names are compared in ASCII upper case, so "From" and "to" pass; the first
            // unknown name throws, quoted as written.
            final String name = AsciiCasemap.toAsciiUpperCase(envelopePart);
            if (!name.equals("FROM") && !name.equals("TO"))
                throw context.getCoordinate().syntaxException(
                        "Unknown envelope part \""+envelopePart+"\", expecting \"from\" or \"to\"");
        }
	}
	
	/**
     * Matches key against envelope value taking into consideration the 
     * comparator and match type.
     * <code>comparator</code>, <code>matchType</code> may be <code>
     * null</code> in which case defaults are applied.  However,
     * <code>headerValue</code>, where both required.
     * 
     * @param addressPart one of {@link ArgumentsBasic#ALL}, {@link ArgumentsBasic#LOCALPART} or 
     * {@link ArgumentsBasic#DOMAIN}
     * @param comparator comparator name, maybe null.
     * @param matchType match type name, maybe null
     * @param headerValue envelope value, not null.
     * @param key expression key to match against. Not
     * null.
     * @param context <code>SieveContext</code>, not null.
     * @return <code>true</code> where a match is found, 
     * <code>false</code> otherwise.
     * @throws SieveException 
     */
	protected boolean match(String addressPart, String comparator, String matchType, String headerValue, String key,
			SieveContext context) throws SieveException {
		
		// switch on parts :localpart, :domain, :all
		String address = address(headerValue); // strip RFC 5321 angle-brackets and A-d-l, if needed
		// split the RFC 5321 mailbox into localpart and domain parts
		String[] parts = mailboxParts(address);
		
		final String matchAddress;
		
		// For :all, an unparseable or empty address is compared raw, and a valid one in the form
		// canonicalAddress builds from the unquoted local-part and the domain.
		if (addressPart.equals(":all")) {
			matchAddress =
		      parts == null || address.isEmpty() ? address : canonicalAddress(parts[0], parts[1]);
		}
		else /* localpart or domain part parsing failed */
        if (parts == null) {
			// :localpart and :domain cannot match a value that does not parse as a mailbox.
			return false;
		}
        else {
        	// Any part name other than ":localpart" selects the domain. Trace for
        	// "<"jdoe"@example.com>": address gives "jdoe"@example.com, the parts are {"jdoe",
        	// "example.com"}, and :localpart compares "jdoe". An empty value such as "<>" compares
        	// "" for either part.
        	matchAddress = addressPart.equals(":localpart") ? parts[0] : parts[1];
        }

		return ComparatorUtils.match(comparator, matchType, matchAddress, key, context);
	}

	 /**
     * Matches key against MailAdapter value taking into consideration the 
     * comparator and match type, returning <code>true</code> as soon as any 
     * of them matches.
     * 
     * @param mail <code>MailAdapter</code>, not null.
     * @param addressPart one of {@link ArgumentsBasic#ALL}, {@link ArgumentsBasic#LOCALPART} or 
     * {@link ArgumentsBasic#DOMAIN}
     * @param comparator comparator name, not null.
     * @param matchType match type name, not null
     * @param headerName header name, not null.
     * @param key String key to match against. Not
     * null.
     * @param context <code>SieveContext</code>, not 
     * null.
     * @return <code>true</code> where a match is found, 
     * <code>false</code> otherwise.
     * @throws SieveException 
     */
	@Override
	protected boolean match(MailAdapter mail, String addressPart, String comparator, String matchType,
			String headerName, String key, SieveContext context) throws SieveException {
		// Matches one key against all named values and, unlike the list overload below, charges
		// the context nothing here.
		return match(addressPart,comparator, matchType, getMatchingValues(mail, headerName), key, context);
		
	}
	
	/**
     * Matches each key against the envelope values named by
     * <code>headerName</code>, charging the comparison cost first.
     * 
     * @param mail <code>MailAdapter</code>, not null.
     * @param addressPart one of {@link ArgumentsBasic#ALL}, {@link ArgumentsBasic#LOCALPART} or 
     * {@link ArgumentsBasic#DOMAIN}
     * @param comparator the comparator to use, possibly null to use the default
     * @param matchType the match type to use, maybe null to use the default
     * @param headerName name of the envelope value to extract, not null
     * @param keys the keys to match against, not null
     * @param context the context of the script containing this test
     * @return true if any value matches any key, false otherwise
     * @throws SieveException 
     */
	@Override
	protected boolean match(MailAdapter mail, String addressPart, String comparator, String matchType, String headerName,
			List<String> keys, SieveContext context) throws SieveException {
        final List<String> headerValues = getMatchingValues(mail, headerName);
        // The cost is the name length plus one, plus each value's length plus one, summed in long;
        // for the name "to" with the single value "<a@b>" it is 3 + 6 = 9.
        long length = headerName.length() + 1L;
        for (final String value : headerValues) {
            length += value.length()+1L;
        }
        // The charge is made once, before any key is tried, so it does not grow with the number of
        // keys.
        context.chargeComparison(length);
		// Keys are tried in order, and the first one matching any value ends the test with true;
		// an empty key list gives false.
		for (final String key : keys) {
			if (match(addressPart,comparator, matchType, headerValues, key, context))
				return true;
		}
		return false;
	}

	/**
	 * Returns true at the first value that matches; an empty value list gives false.
	 */
	private boolean match(String addressPart, String comparator, String matchType, List<String> headerValues, String key,
			SieveContext context) throws SieveException {

		boolean isMatched = false;
        for (final String value : headerValues) {
            isMatched = match(addressPart, comparator, matchType, value, key, context);
            if (isMatched) break;
        }

		return isMatched;
	}

}
