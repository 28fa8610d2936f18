/*
 * Builds the brush-properties dialog. onCreateView inflates the layout, fills the colour row
 * through addColourChoices and gives both seek bars one shared listener. Each tap or drag then
 * calls the Properties listener directly. setPropertiesChangeListener must be called before the
 * user touches a control, since every callback uses mProperties without a null check.
 * addColourChoices is static and package-visible, so another screen can build the same swatch row
 * with its own click handler.
 */
package com.evnerel.nuftechforms.imageeditor;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.evnerel.nuftechforms.R;

/**
 * Brush properties for the image editor: colour, opacity (0-100) and size (0-100). Each change is
 * passed to the listener at once; the dialog stays open until dismissed.
 */
public class PropertiesBSFragment extends DialogFragment {

    // Colour choices shared with the text editor
    static final int[] COLOURS = {Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};

    private Properties mProperties;

    public interface Properties {
        void onColorChanged(int colorCode);

        void onOpacityChanged(int opacity);

        void onBrushSizeChanged(int brushSize);
    }

    public void setPropertiesChangeListener(Properties properties) {
        mProperties = properties;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_editor_properties, container, false);

        // The handler reads the colour back from the tapped swatch's tag, which addColourChoices
        // stores as a boxed Integer.
        addColourChoices(view.findViewById(R.id.properties_colours), v -> mProperties.onColorChanged((Integer) v.getTag()));

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One listener serves both bars, so the bar's id picks the callback. Any bar other
                // than opacity counts as brush size. fromUser is not checked, so changes made in
                // code are passed on too.
                if (seekBar.getId() == R.id.properties_opacity) {
                    mProperties.onOpacityChanged(progress);
                } else {
                    mProperties.onBrushSizeChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        ((SeekBar) view.findViewById(R.id.properties_opacity)).setOnSeekBarChangeListener(seekBarListener);
        ((SeekBar) view.findViewById(R.id.properties_brush_size)).setOnSeekBarChangeListener(seekBarListener);

        return view;
    }

    /**
     * Adds one square swatch per colour to the row. Each swatch's tag is its colour (Integer).
     */
    static void addColourChoices(LinearLayout row, View.OnClickListener listener) {
        // 40 dp in pixels. For example, at density 2.0 a swatch is 80 px square, with a 4 px
        // stroke and 10 px margins. At density 0.75 it is 30 px, and the stroke falls to 1 px
        // through Math.max.
        int size = (int) (40 * row.getResources().getDisplayMetrics().density);
        for (int colour : COLOURS) {
            GradientDrawable swatchDrawable = new GradientDrawable();
            swatchDrawable.setColor(colour);
            // Outlined so white shows on a light background
            swatchDrawable.setStroke(Math.max(1, size / 20), Color.GRAY);

            View swatch = new View(row.getContext());
            swatch.setBackground(swatchDrawable);
            // The colour is autoboxed, so the click handler must cast the tag to Integer.
            swatch.setTag(colour);
            swatch.setOnClickListener(listener);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // The margin is an eighth of the swatch size on every side, so swatches sit a quarter
            // of their size apart.
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            row.addView(swatch, params);
        }
    }
}
