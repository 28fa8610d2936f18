// Stand-in for the esafirm image picker's com.esafirm.imagepicker.features.ImagePicker (not served
// by any registry here): create(Activity) and the builder chain util/AndroidImageManager.java
// calls. getIntent opens StubPickerActivity, which hands back at most the limit's images.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ImagePicker {

    private int limit;

    public static ImagePicker create(Activity activity) {
        return new ImagePicker();
    }

    public ImagePicker limit(int count) {
        limit = count;
        return this;
    }

    // The system picker behind the stand-in takes no camera, folder, title or theme setting.
    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, StubPickerActivity.class).putExtra(StubPickerActivity.EXTRA_LIMIT, limit);
    }
}
