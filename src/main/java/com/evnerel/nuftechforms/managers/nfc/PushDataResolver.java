/*
 * Turns an NFC intent of the app's MIME type into the metadata of the forms its data can open. The
 * first record of the first NDEF message is parsed as JSON: "s" holds a section slug, and "c"
 * holds an array of objects that map a field slug "f" to a value "v". The parsed data stays in a
 * static field that getPendingData exposes to later steps. Intents of another type give an empty
 * list. Unparsable data, or a slug with no routes, raises CannotResolveNFCException.
 */
package com.evnerel.nuftechforms.managers.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.evnerel.nuftechforms.exceptions.CannotResolveNFCException;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IMetadata;
import com.evnerel.nuftechforms.model.nfc.NfcData;
import com.evnerel.nuftechforms.util.ModelUtils;
import com.evnerel.nuftechforms.util.SlugRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataResolver {
  private static NfcData pendingData;

  public static NfcData getPendingData() {
    return pendingData;
  }

  public List<IMetadata> resolveForms(Intent intent) throws CannotResolveNFCException {
    List<IMetadata> forms = new ArrayList<>();

    String mimeType = intent.getType();

    // On a type mismatch, any pending data from an earlier tag is left in place.
    if ((mimeType == null) || !(mimeType.equals(MimeType.RUGGED_DATA))) {
      return new ArrayList<>();
    }

    pendingData = PushDataResolver.ExtractNfcData(intent);
    // A payload that isn't the app's gives no data, so no form can match it.
    if (pendingData == null) {
      throw new CannotResolveNFCException("Sorry, can't find a matching form!");
    }

    List<SlugRoute> slugRoutes = ModelUtils.getSlugRoutes(pendingData.getSectionSlug());

    switch (slugRoutes.size()) {
      case 0:
        // The data is cleared here so that a slug with no routes leaves no stale data behind.
        pendingData = null;
        throw new CannotResolveNFCException("Sorry, can't find a matching form!");

      case 1:
        forms.add(slugRoutes.get(0).getForm().getMetadata());
        break;

      // When there are several routes, those without a form are skipped, so the list can be
      // shorter than the route count.
      default:
        for (SlugRoute slugRoute : slugRoutes) {
          IForm frm = slugRoute.getForm();
          if (frm != null) {
            forms.add(frm.getMetadata());
          }
        }

    }

    return forms;
  }



  public static NfcData ExtractNfcData(Intent intent) {
    try {
      Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      if (rawMsgs == null) {
        return null;
      }

      // Only the first message and its first record are read, and any further records are ignored.
      NdefMessage msg = (NdefMessage) rawMsgs[0];
      NdefRecord record = msg.getRecords()[0];
      String payload = new String(record.getPayload());
      JSONObject reader = new JSONObject(payload);

      return parseData(reader);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }

  }

  private static NfcData parseData(JSONObject reader) throws JSONException {
    String slug = reader.getString("s");

    Map<String, String> fields = new HashMap<String, String>();
    JSONArray keyValues = reader.getJSONArray("c");
    for (int i = 0; i < keyValues.length(); i++) {
      JSONObject keyValue = keyValues.getJSONObject(i);
      String fieldSlug = keyValue.getString("f");
      String value = keyValue.getString("v");
      // A repeated field slug overwrites the earlier one. For example,
      // [{"f":"a","v":"1"},{"f":"a","v":"2"}] gives a→"2".
      fields.put(fieldSlug, value);
    }

    return new NfcData(slug, fields);
  }
}
