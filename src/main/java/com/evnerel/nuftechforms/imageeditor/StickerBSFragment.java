/*
 * Builds a dialog of solid-colour bitmaps, one per entry of STICKER_COLOURS, in order, inside the
 * stickers_list layout. The caller sets a StickerListener before showing it, and a click on a
 * sticker hands that sticker's bitmap to the listener and then dismisses the dialog.
 */
package com.evnerel.nuftechforms.imageeditor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.evnerel.nuftechforms.R;

/**
 * Sticker choices for the image editor: plain coloured squares drawn in code. A click passes the
 * sticker's bitmap to the listener and closes the dialog.
 */
public class StickerBSFragment extends DialogFragment {

    /**
     * One sticker per entry, shown in this order, so adding a colour adds a sticker.
     */
    private static final int[] STICKER_COLOURS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};

    private StickerListener mStickerListener;

    public interface StickerListener {
        void onStickerClick(Bitmap bitmap);
    }

    public void setStickerListener(StickerListener stickerListener) {
        mStickerListener = stickerListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_editor_stickers, container, false);
        LinearLayout list = view.findViewById(R.id.stickers_list);

        // This is 64 dp in pixels, truncated. At density 1.5 it gives 96, so each bitmap is 96 by
        // 96 with 12 pixels of padding on each side.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        for (int colour : STICKER_COLOURS) {
            final Bitmap sticker = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            sticker.eraseColor(colour);

            ImageView stickerView = new ImageView(getContext());
            stickerView.setImageBitmap(sticker);
            stickerView.setPadding(size / 8, size / 8, size / 8, size / 8);
            // The lambda captures this pass's bitmap, so each view reports its own colour.
            stickerView.setOnClickListener(v -> {
                mStickerListener.onStickerClick(sticker);
                dismiss();
            });
            list.addView(stickerView);
        }

        return view;
    }
}
