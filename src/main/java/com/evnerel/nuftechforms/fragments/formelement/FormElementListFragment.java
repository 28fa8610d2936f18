/*
 * Shows a form page or a single section as one scrolling list of elements, either embedded in a
 * screen or inside the rugged dialog with its buttons. The factories flatten the model into an
 * element list held in fields. onCreateView hands that list to a FormElementRecyclerAdapter inside
 * a height-restricted frame, with an optional control overlay on top. Only the page variant can be
 * rebuilt after recreation, from the page index in its arguments and the activity's form. The
 * update and scroll methods forward to the adapter and return quietly until the view exists.
 */
package com.evnerel.nuftechforms.fragments.formelement;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;
import com.evnerel.nuftechforms.util.RepeaterHelper;
import com.evnerel.nuftechforms.util.UiUtils;
import com.evnerel.nuftechforms.view.FancyLayoutManager;
import com.evnerel.nuftechforms.view.FormElementRecyclerAdapter;
import com.evnerel.nuftechforms.view.FormElementViewFactory;
import com.evnerel.nuftechforms.view.RestrictedHeightFrame;
import com.evnerel.nuftechforms.view.RestrictedHeightRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FormElementListFragment extends RuggedDialogFragment {
    private static String TAG = "FormElementListFragment";
    private static final String ARG_PAGE = "page";
    private IForm mForm;
    private IFormElement mElement;
    private List<IFormElement> mFormElementList = new ArrayList<>();
    private ViewGroup rootView;
    private RestrictedHeightRecyclerView mRv;
    private RestrictedHeightFrame  placeholder;
    private FancyLayoutManager flm = null;

    private Boolean shrinkable = false;

    /**
     * For sections A and B, with A a repeater template, the list is A, B, then B's fields.
     */
    public static FormElementListFragment newInstance(IForm form, IPage inPage) {
        FormElementListFragment fragment = new FormElementListFragment();

        // Each section is listed, followed by its fields unless it is a repeater template.
        List<IFormElement> list = new ArrayList<>();
        for (ISection section : inPage.getSections()) {
            list.add(section);
            if (!RepeaterHelper.isRepeaterTemplate(section)) {
                list.addAll(section.getFields());
            }
        }

        fragment.setup(form, inPage, list);
        // The page's position is kept in the arguments, so a recreated page finds its page again.
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, form.getPages().indexOf(inPage));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This variant always includes the section's fields, repeater template or not. It stores no
     * arguments, so a recreated instance is dismissed in onCreateView.
     */
    public static FormElementListFragment newInstance(IForm form, ISection inSection) {
        FormElementListFragment fragment = new FormElementListFragment();
        List<IFormElement> list = new ArrayList<>();
        list.add(inSection);
        list.addAll(inSection.getFields());
        fragment.setup(form, inSection, list);
        return fragment;
    }


    /**
     * The model is held in fields; a page variant also keeps its position in the arguments.
     */
    private void setup(IForm form, IFormElement element, List<IFormElement> formElementList){
        mForm = form;
        mElement = element;
        mFormElementList = formElementList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.shrinkable = true;
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Recreated by the fragment manager, a page takes its form and page again from the
        // activity, which has rebuilt them by the time views are made. A repeater item's dialog,
        // whose item and buttons belonged to the screen that showed it, closes.
        if (mForm == null && getArguments() == null) {
            dismiss();
            return null;
        }
        // A throwaway instance from newInstance rebuilds the flattened list, and its fields are
        // copied into this one. The activity must be a FormActivity for the cast to hold.
        if (mForm == null) {
            IForm form = ((FormActivity) getActivity()).getForm();
            FormElementListFragment page = newInstance(form, form.getPages().get(getArguments().getInt(ARG_PAGE)));
            setup(page.mForm, page.mElement, page.mFormElementList);
        }
        // The parent returns the rugged dialog layout once onCreateDialog has run. Otherwise it
        // returns the default, null for an embedded fragment, and the frame then becomes the root
        // below.
        rootView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
        placeholder = new RestrictedHeightFrame(getActivity());
        placeholder.setFocusableInTouchMode(true);
        // Being focusable in touch mode lets the frame take focus, and any focus change on it
        // hides the soft keyboard.
        placeholder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                UiUtils.hideSoftKeyboard(getActivity(), view);
            }
        });

        mRv = new RestrictedHeightRecyclerView(getActivity());

        flm = new FancyLayoutManager(getActivity(), mRv);
        mRv.setLayoutManager(flm);
        FormElementRecyclerAdapter rva = new FormElementRecyclerAdapter(mFormElementList, (FormActivity)getActivity(), this, mForm);
        mRv.setAdapter(rva);

        FormElementViewFactory vf = new FormElementViewFactory(getActivity(), mForm);
        // The overlay is added after the list, so it is drawn over it at full size. A null overlay
        // adds nothing.
        View overlay = vf.createControlOverlay(mElement, null);

        placeholder.addView(mRv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        if (null != overlay) {
            placeholder.addView(overlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        if(rootView == null){
            rootView = placeholder;
        }else
        {
            // With zero height and weight 1 as LinearLayout params, the frame goes first and takes
            // the height the layout's other children leave.
            rootView.addView(placeholder, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        return rootView;
    }

    /**
     * This rebinds every row. updateView instead lets the adapter refresh its state, either in
     * general or for one field change.
     */
    public void updateLayout(){
        if(mRv == null || mRv.getAdapter() == null) return;
        mRv.getAdapter().notifyDataSetChanged();
    }

    public void updateView(){
        if(mRv == null) return;
        RecyclerView.Adapter rva = mRv.getAdapter();
        if(rva instanceof FormElementRecyclerAdapter){
            ((FormElementRecyclerAdapter)rva).updateState();
        }
    }

    public void updateView(FieldChangeEventArgs args){
        if(mRv == null) return;
        RecyclerView.Adapter rva = mRv.getAdapter();
        if(rva instanceof FormElementRecyclerAdapter){
            ((FormElementRecyclerAdapter)rva).updateState(args);
        }
    }

    public void setViewsToShowErrors(boolean showErrors){
        if(mRv == null) return;
        RecyclerView.Adapter rva = mRv.getAdapter();
        if(rva instanceof FormElementRecyclerAdapter){
            ((FormElementRecyclerAdapter)rva).setViewsToShowErrors(showErrors);
        }
    }

    /**
     * The index is an adapter position. Before onCreateView this does nothing.
     */
    public void scrollToIndex(int index) {
        if(mRv == null) return;
        mRv.scrollToPosition(index);
    }
}
