/*
 * Holds the short keys used for NFC data, and a static registry of listeners that receive status
 * text. displayMessage passes a message to every registered listener, in the order they were
 * added. The listener list is created on the first add, and clearing sets it back to null.
 */
package com.evnerel.nuftechforms.util;

import java.util.ArrayList;
import java.util.List;

public class NfcUtils {

    public static final String NFCDATATAG = "RD";
    public static final String fieldsKey = "c";
    public static final String fieldSlugKey = "f";
    public static final String fieldValueKey = "v";
    public static final String sectionSlugKey = "s";
    public static final String LOGTAG = NfcUtils.class.getName();
    protected static List<NfcEvent> _listeners;

    public static void displayMessage(String message) {

        fireNfcEvent(message);
    }

    public static void addNfcEventListener(NfcEvent listener) {

        if (_listeners == null) {

            _listeners = new ArrayList<NfcEvent>();
        }
        // Duplicates are not checked, so a listener added twice is called twice for each message.
        _listeners.add(listener);
    }

    public static void clearNfcEventListeners() {

        _listeners = null;
    }

    protected static void fireNfcEvent(String message) {

        if (_listeners != null && !_listeners.isEmpty()) {
            // An empty or cleared registry drops the message silently.
            for (NfcEvent event : _listeners) {

                event.StatusChange(message);
            }
        }
    }

    //region NFC Event interface
    public interface NfcEvent {

        void StatusChange(String status);
    }
    //endregion
}
