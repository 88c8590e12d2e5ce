/*
 * Access to the SMTP/LMTP envelope of the mail being processed, for the envelope test.
 */
package org.apache.jsieve.mail.optional;

import java.util.List;

import org.apache.jsieve.mail.SieveMailException;

public interface EnvelopeAccessors {

    /**
     * Returns the values of the envelope part name.
     * @param name "from" or "to", in any ASCII case
     * @return the values of that envelope part, maybe empty
     * @throws SieveMailException when the envelope cannot be read
     */
    List<String> getMatchingEnvelope(String name) throws SieveMailException;
}
