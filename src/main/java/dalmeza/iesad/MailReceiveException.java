/*
 * A checked exception that saveParts throws when reading or writing mail fails.
 */
package dalmeza.iesad;

class MailReceiveException extends Exception {
  public MailReceiveException(String msg) { super(msg); }
}
