/*
 * Holds the MIME type that the app's NFC records are written and read with.
 */
package com.evnerel.nuftechforms.managers.nfc;

public class MimeType {
  public static final String RUGGED_DATA = "application/vnd.ruggeddata.forms";
}
