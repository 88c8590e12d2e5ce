/*
 * The mail being processed, handed in by the library's caller. Optional tests cast it to the
 * accessor interface they need, such as EnvelopeAccessors.
 */
package org.apache.jsieve.mail;

public interface MailAdapter {
}
