// Stand-in for the esafirm image picker's com.esafirm.imagepicker.features.ImagePicker (not served
// by any registry here): create(Activity) and the builder chain util/AndroidImageManager.java
// calls. getIntent gives the system's image-picking intent instead of the picker's own screen.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ImagePicker {

    public static ImagePicker create(Activity activity) {
        return new ImagePicker();
    }

    // The system picker takes no selection limit, camera, folder, title or theme setting.
    public ImagePicker limit(int count) {
        return this;
    }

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
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return intent;
    }
}
