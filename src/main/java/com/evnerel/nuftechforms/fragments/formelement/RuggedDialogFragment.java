package com.evnerel.nuftechforms.fragments.formelement;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.evnerel.nuftechforms.R;

/**
 * Custom DialogFragment with one or two buttons 'remove' and 'affirm' in the bottom of the dialog.
 * The function is not implemented here, this is done in the specialized inheriting class.
 */
public abstract class RuggedDialogFragment extends DialogFragment {

    /**
     * Read in onCreateDialog, so subclasses must set it before the dialog is created.
     */
    protected Boolean mFullScreen = false;
    /**
     * Set only in onCreateDialog, so the button layout is used only when shown as a dialog. An
     * embedded fragment falls through to the default view.
     */
    private Boolean mShowButtons = false;
    private Button mAffirmButton = null;
    private Button mRemoveButton = null;

    /**
     * String resource ids. When null, the button keeps the text from the layout.
     */
    Integer mAffirmCaption = null;
    Integer mRemoveCaption = null;
    View.OnClickListener mAffirmClickListener = null;
    View.OnClickListener mRemoveClickListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A full-screen dialog gets a match-parent placeholder content, and its window is
        // stretched to the whole screen.
        if (mFullScreen == true) {
            RelativeLayout dialogLayout = new RelativeLayout(getActivity());
            dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.setContentView(dialogLayout);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        //TODO: make the inflate aware of how the inheriting class inflate the view!!!
        mShowButtons = true;
        // The window resizes when the soft keyboard opens, keeping the bottom buttons visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        //Disallow dismissing the dialog by cancelling it. The fragment's own flag is the one it
        // applies to the dialog after this returns.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not shown as a dialog, so the base class view is used and no buttons are bound.
        if(mShowButtons==false){
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View v = inflater.inflate(R.layout.fragment_rugged_dialog, container, false);
        //Bind buttons and hook up events

        mAffirmButton = v.findViewById(R.id.fragment_rugged_dialog_affirm_button);
        mRemoveButton = v.findViewById(R.id.fragment_rugged_dialog_remove_button);

        // Captions and listeners are applied only here. A button without a listener keeps the
        // layout's default visibility.
        setupCaptions();
        setupClickListeners();

        return v;
    }

    /**
     * Call before the view is created, or call setupClickListeners again afterwards, because the
     * listeners are attached only in onCreateView.
     */
    public void setClickListeners(View.OnClickListener affirm, View.OnClickListener remove){
        this.mAffirmClickListener = affirm;
        this.mRemoveClickListener = remove;
    }

    public void setupCaptions(){
        if(mAffirmButton!=null&&mAffirmCaption!=null){
            mAffirmButton.setText(getResources().getString(mAffirmCaption));
        }

        if(mRemoveButton!=null && mRemoveCaption!=null){
            mRemoveButton.setText(getResources().getString((mRemoveCaption)));
        }
    }

    public void setupClickListeners(){
        if(mAffirmButton!=null && mAffirmClickListener!=null) {
            mAffirmButton.setOnClickListener(mAffirmClickListener);
            mAffirmButton.setVisibility(View.VISIBLE);
        }
        if(mRemoveButton!=null && mRemoveClickListener!=null) {
            mRemoveButton.setOnClickListener(mRemoveClickListener);
            mRemoveButton.setVisibility(View.VISIBLE);
        }
    }
}
