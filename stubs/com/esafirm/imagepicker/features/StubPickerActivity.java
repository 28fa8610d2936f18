// Stand-in for the esafirm image picker's picking screen: hands on to the system's image-picking
// intent (multiple selection only when the limit is over 1) and returns at most the limit's images,
// in the order chosen, in the form the system picker gave them (clip data, or the data Uri).
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

public class StubPickerActivity extends Activity {

    static final String EXTRA_LIMIT = "limit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit() > 1);
            startActivityForResult(pick, 1);
        }
    }

    private int limit() {
        return getIntent().getIntExtra(EXTRA_LIMIT, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ClipData chosen = data == null ? null : data.getClipData();
        if (chosen != null && chosen.getItemCount() > limit()) {
            ClipData kept = new ClipData(chosen.getDescription(), chosen.getItemAt(0));
            for (int i = 1; i < limit(); i++) {
                kept.addItem(chosen.getItemAt(i));
            }
            data.setClipData(kept);
        }
        setResult(resultCode, data);
        finish();
    }
}
