/*
 * Screen for writing data to NFC tags. The fragment collects a section slug, repeatable slug/value
 * rows and a read-only switch. The write button registers the fragment for NfcUtils status events
 * and calls queueWrite, which prepares the shared NfcWriter and stores the pending string and
 * flag. While the activity is resumed the writer is in foreground mode, so a tag tap arrives in
 * onNewIntent and is passed to writeTag.
 */
package com.evnerel.nuftechforms.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.managers.nfc.NfcWriter;
import com.evnerel.nuftechforms.model.nfc.NfcData;
import com.evnerel.nuftechforms.util.NfcUtils;
import com.evnerel.nuftechforms.util.RepeaterUtil;
import com.evnerel.nuftechforms.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class NfcActivity extends Activity {

    /**
     * Static, so all instances share it; each onCreate replaces it with a writer bound to the
     * newest activity.
     */
    private static NfcWriter writer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        setupActionBar();

        // The fragment is added only on first creation; after recreation the FragmentManager
        // restores the existing one, which avoids a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new NfcWriteFragment())
                    .commit();
        }

        writer = new NfcWriter(this);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Foreground mode is turned on and off in step with resume and pause, so tags are captured
        // only while the screen is in front.
        if(writer != null) writer.enableForegroundMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(writer != null) writer.disableForegroundMode();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if(writer != null) {
            // The tag comes from the EXTRA_TAG extra of the intent delivered by the scan.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            writer.writeTag(tag);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nfc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
    }

    /**
     * Implements NfcEvent so NfcUtils can push write status text into the message box.
     */
    public static class NfcWriteFragment extends Fragment implements View.OnClickListener, NfcUtils.NfcEvent {
        private ImageButton mWriteTagButton;
        private TextView mTextView;
        private ViewGroup mPlaceholder;

        public NfcWriteFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_nfc, container, false);
            mWriteTagButton = rootView.findViewById(R.id.writeTag_button);
            mWriteTagButton.setOnClickListener(this);

            mTextView = rootView.findViewById(R.id.writeTag_messageBox);

            mPlaceholder = rootView.findViewById(R.id.writeTag_fieldDataPlaceholder);

            ImageButton addDataButton = rootView.findViewById(R.id.writeTag_addDataButton);

            addDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDataInput();
                }
            });

            // The screen starts with one data row.
            addDataInput(); // start of with an empty one

            return rootView;
        }

        public void addDataInput() {
            // A row is added only when RepeaterUtil.isEmpty returns false for the rows tagged
            // writeTag_outer and their editable fields. Each remove button is bound to its own
            // inflated row.
            if(!RepeaterUtil.isEmpty(mPlaceholder, getResources().getString(R.string.writeTag_outer), getResources().getString(R.string.writeTag_editable))) {
                final View view = LayoutInflater.from(getActivity()).inflate(R.layout.template_nfc_data, null);
                mPlaceholder.addView(view);
                ImageButton removeButton = view.findViewById(R.id.writeTag_removeButton);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPlaceholder.removeView(view);
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            // Only the write button is handled here; the add-row button has its own listener.
            switch(v.getId()) {
                case R.id.writeTag_button:
                    // The listener is registered before the write is queued, so status changes
                    // from this write reach mTextView.
                    NfcUtils.addNfcEventListener(this);
                    ((NfcActivity)getActivity()).queueWrite(getTagData().toNfcTagString(), getReadonly());
                    DisableViews();
                    break;
            }
        }

        private NfcData getTagData() {
            EditText sectionSlug = getView().findViewById(R.id.writeTag_sectionSlugBox);

            Map<String, String> data = new HashMap<>();


            // Slugs and values are trimmed. Duplicate slugs collapse, so whichever row is visited
            // later wins: "a"→"1" then " a "→"2" gives {a=2}.
            for(View view: UiUtils.getViewsByTag(mPlaceholder, getResources().getString(R.string.writeTag_outer))) {
                // Tagged views that are not ViewGroups are skipped, since slug and value fields
                // are looked up inside a group.
                if(view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    EditText slug = group.findViewById(R.id.writeTag_fieldSlugBox);
                    EditText dataBox = group.findViewById(R.id.writeTag_dataBox);

                    data.put(slug.getText().toString().trim(), dataBox.getText().toString().trim());
                }
            }

            return new NfcData(sectionSlug.getText().toString().trim(), data);
        }

        private Boolean getReadonly() {
            Switch readonly = getView().findViewById(R.id.writeTag_readonlySwitch);
            return readonly.isChecked();
        }

        @Override
        public void StatusChange(String status) {
            mTextView.setText(status);
        }

        private void DisableViews() {
        }

        private void EnableViews() {
        }
    }

    public void queueWrite(String nfcTagString, Boolean readonly) {
        // Does nothing when no writer exists; otherwise the writer is prepared before the static
        // pending data is set.
        if(writer != null) {
            writer.prepareForWrite();
            NfcWriter.setPendingData(nfcTagString, readonly);
        }
    }

}
