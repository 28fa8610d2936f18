/*
 * Writes a staged text payload to an NFC tag as a single MIME-typed NDEF record. Callers stage the
 * text and read-only flag through the static setPendingData, and then pass each discovered tag to
 * writeTag. writeTag writes the text and clears it once a write succeeds. enableForegroundMode and
 * disableForegroundMode turn on and off the routing of tag-discovered intents to the activity.
 * Every outcome is shown to the user through NfcUtils messages, while write itself reports only
 * success or failure.
 */
package com.evnerel.nuftechforms.managers.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;

import com.evnerel.nuftechforms.util.AndroidLogHelper;
import com.evnerel.nuftechforms.util.NfcUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class NfcWriter {
  public static final String LOGTAG = NfcWriter.class.getName();
  protected NfcAdapter nfcAdapter;
  protected PendingIntent nfcPendingIntent;
  protected Activity mActivity;
  /**
   * Both fields are static, so data staged before a writer is created, or through another
   * instance, is what the next write uses.
   */
  private static String pendingData;
  private static Boolean pendingReadOnly;

  public NfcWriter(Activity activity) {
    mActivity = activity;
    nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    // SINGLE_TOP makes the tag intent reach the running instance of this activity instead of
    // starting a new copy.
    nfcPendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
  }

  public void enableForegroundMode() {
    AndroidLogHelper.d(LOGTAG, "enableForegroundMode");

    // Only the generic tag-discovered action is filtered, and the tech list is null, so any tag
    // type is dispatched here.
    IntentFilter writeTagFilters[] = new IntentFilter[]{
        new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
    nfcAdapter.enableForegroundDispatch(mActivity, nfcPendingIntent, writeTagFilters, null);
  }

  public void disableForegroundMode() {
    AndroidLogHelper.d(LOGTAG, "disableForegroundMode");
    nfcAdapter.disableForegroundDispatch(mActivity);
  }

  private Boolean readyToWrite() {
    // An empty string counts as nothing staged, the same as null.
    return pendingData != null && !pendingData.equals("");
  }

  public void writeTag(Tag tag) {
    if(readyToWrite()) {
      // The data is cleared only on success, so after a failed write the user can touch the same
      // tag again with the same data. The read-only flag is left as it was.
      if (write(tag, pendingData, pendingReadOnly)) {
        pendingData = null;
      }

    } else {
      displayMessage("Please enter data and hit the 'write tag' first!");
    }
  }

  private boolean write(Tag tag, String text, Boolean shouldMakeReadOnly) {
    //format mimetype, record, and message
    byte[] mimeBytes = MimeType.RUGGED_DATA.getBytes(StandardCharsets.US_ASCII);
    byte[] idBytes = new byte[0];
    // The text is encoded with the platform default charset, while the MIME type uses US-ASCII.
    byte[] textBytes = text.getBytes();

    NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, idBytes, textBytes);
    NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{ndefRecord});

    TagTechnology connection = null;
    try {
      //assume tag is already formatted. and get ready to write
      Ndef ndef = Ndef.get(tag);
      if(ndef != null) {
        connection = ndef;
        ndef.connect();

        //can tag accept our data
        if(!ndef.isWritable()) {
          displayMessage("Cannot write - tag is read only.");
          return false;
        }

        //can tag hold our data
        int size = ndefMessage.toByteArray().length;
        if(ndef.getMaxSize() < size) {
          displayMessage("Tag doesn't have enough free space.");
          return false;
        }

        ndef.writeNdefMessage(ndefMessage);
        // The tag is locked only when it supports locking and locking was requested. Otherwise it
        // is written but left writable.
        if(ndef.canMakeReadOnly() && shouldMakeReadOnly) {
          ndef.makeReadOnly();
          displayMessage("Tag written successfully & is now read only");
        } else {
          displayMessage("Tag written successfully.");
        }
        return true;
      }
      else { //if tag is unformatted
        NdefFormatable format = NdefFormatable.get(tag);
        if(format != null) {
          try {
            connection = format;
            format.connect();
            // Formatting takes the message and writes it in the same step, so no separate write
            // follows.
            format.format(ndefMessage);
            displayMessage("Tag written successfully!\nClose this app and scan tag.");
            return true;
          }
          catch (IOException e) {
            displayMessage("Unable to format tag to NDEF.");
            return false;
          }
        }
        else {
          displayMessage("Tag doesn't appear to support NDEF format.");
          return false;
        }
      }
    } catch (Exception e) {
      // Any other failure, such as an IOException from connect or writeNdefMessage, gets this
      // generic message and falls through to return false.
      displayMessage("Failed to write tag");
    } finally {
      // The connection is closed however the write ended, so the tag can be connected again.
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (IOException ignored) {}
    }

    return false;
  }

  private void displayMessage(String message) {
    NfcUtils.displayMessage(message);
  }

  public static void setPendingData(String pendingData, Boolean pendingReadOnly) {
    NfcWriter.pendingReadOnly = pendingReadOnly;
    NfcWriter.pendingData = pendingData;
  }

  public void prepareForWrite() {
    displayMessage("Touch and hold tag against phone to write.");
  }
}
