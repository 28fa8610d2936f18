/*
 * Shows a dialog with an EditText and a row of colour choices. Either show method puts the
 * starting text and colour into the fragment's arguments, and onCreateView reads both back. Each
 * colour click updates mColorCode and the text colour together, so the input shows the colour that
 * Done will report. Done dismisses the dialog first and then calls the listener only for non-empty
 * text.
 */
package com.evnerel.nuftechforms.imageeditor;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.evnerel.nuftechforms.R;

/**
 * Text entry for the image editor, for new text or to change existing text. Done closes the
 * dialog and passes the text and its colour to the listener; empty text is dropped.
 */
public class TextEditorDialogFragment extends DialogFragment {

    public static final String TAG = TextEditorDialogFragment.class.getSimpleName();
    private static final String EXTRA_INPUT_TEXT = "extra_input_text";
    private static final String EXTRA_COLOR_CODE = "extra_color_code";

    private TextEditor mTextEditor;
    /**
     * The colour reported on Done. It starts as the argument colour and changes with each colour
     * click.
     */
    private int mColorCode;

    public interface TextEditor {
        void onDone(String inputText, int colorCode);
    }

    /**
     * Arguments are set before show, so onCreateView can read them. The fragment is added under
     * TAG.
     */
    public static TextEditorDialogFragment show(AppCompatActivity appCompatActivity, String inputText, int colorCode) {
        Bundle args = new Bundle();
        args.putString(EXTRA_INPUT_TEXT, inputText);
        args.putInt(EXTRA_COLOR_CODE, colorCode);
        TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        fragment.setArguments(args);
        fragment.show(appCompatActivity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    /**
     * For new text, which starts empty and black.
     */
    public static TextEditorDialogFragment show(AppCompatActivity appCompatActivity) {
        return show(appCompatActivity, "", Color.BLACK);
    }

    public void setOnTextEditorListener(TextEditor textEditor) {
        mTextEditor = textEditor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_editor_text, container, false);

        final EditText input = view.findViewById(R.id.text_editor_input);
        input.setText(getArguments().getString(EXTRA_INPUT_TEXT));
        mColorCode = getArguments().getInt(EXTRA_COLOR_CODE);
        input.setTextColor(mColorCode);

        // Each choice's tag must hold its colour as an Integer, since the click handler casts it.
        PropertiesBSFragment.addColourChoices(view.findViewById(R.id.text_editor_colours), v -> {
            mColorCode = (Integer) v.getTag();
            input.setTextColor(mColorCode);
        });

        view.findViewById(R.id.text_editor_done).setOnClickListener(v -> {
            String inputText = input.getText().toString();
            dismiss();
            // Nothing is reported for empty text, so the listener never gets an empty string. The
            // listener must be set before Done is pressed.
            if (!TextUtils.isEmpty(inputText)) {
                mTextEditor.onDone(inputText, mColorCode);
            }
        });

        return view;
    }
}
