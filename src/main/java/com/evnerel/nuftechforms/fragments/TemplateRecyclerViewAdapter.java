/*
 * Feeds a RecyclerView with template rows, optionally preceded by one offline header row at
 * position 0. The headerViewVisible flag drives the item count, the view type and the position
 * shift in binding, so all three change together whenever setOfflineHeaderVisibility flips it and
 * refreshes. Each row shows a name, initials, a loading bar while the template is not ready, and a
 * draft caption. A tap on a row hands its template to the listener.
 */
package com.evnerel.nuftechforms.fragments;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.Template;
import com.evnerel.nuftechforms.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class TemplateRecyclerViewAdapter extends RecyclerView.Adapter<TemplateRecyclerViewAdapter.ViewHolder> {

    /**
     * This is the header's type value. Any other position gets the default type from super, which
     * is 0 for a RecyclerView adapter.
     */
    private static final int HEADER_VIEW = 2;
    private static final int FOOTER_VIEW = 1;
    private final TemplateListFragment.OnListFragmentInteractionListener mListener;
    private final LayoutInflater inflater;
    private List<Template> mValues;
    private boolean headerViewVisible;

    public TemplateRecyclerViewAdapter(LayoutInflater inflater, TemplateListFragment.OnListFragmentInteractionListener listener) {
        this.inflater = inflater;
        this.mValues = new ArrayList<>();
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==HEADER_VIEW){
            View header =  inflater.inflate(R.layout.offline_list_header, parent, false);
            return new HeaderViewHolder(header);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_templateinfo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if(holder instanceof HeaderViewHolder) return;
        // Rows sit one place after the header when it is shown, so position 3 with the header maps
        // to template index 2.
        final int p = position - (headerViewVisible ? 1 : 0);
        Template t = mValues.get(p);
        // A null entry returns early, leaving the recycled holder showing what it showed before.
        if(t==null) return;
        holder.mItem =t;
        holder.mNameView.setText(t.name);
        holder.mInitialsView.setText(ListUtil.getInitials(t.name));
        holder.mLoading.setVisibility(t.getIsReady() ? View.GONE : View.VISIBLE);
        holder.mDraftCaption.setVisibility(t.isDraft ? View.VISIBLE : View.GONE);

        // The click reads holder.mItem when it fires, so a recycled holder reports the template it
        // was bound to last.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        // For example, three templates with the header shown give a count of 4.
        return mValues.size()+(headerViewVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if(position==0 && headerViewVisible) return HEADER_VIEW;
        return super.getItemViewType(position);
    }

    /**
     * The reference is stored without a notify. TemplateListFragment.updateView calls
     * notifyDataSetChanged right after this.
     */
    public void setItems(List<Template> items) {
        mValues = items;
    }

    /**
     * The flag changes together with the refresh on the UI thread, so callers on any thread can
     * use this. With a null activity the flag changes at once and appears only at the next notify.
     */
    public void setOfflineHeaderVisibility(@Nullable Activity parent, boolean visible){
        if(parent==null){
            headerViewVisible = visible;
        }else{
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    headerViewVisible = visible;
                    notifyDataSetChanged();
                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mInitialsView;
        public final ProgressBar mLoading;
        public Template mItem;
        public final TextView mDraftCaption;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // While a HeaderViewHolder is being constructed this check is already true. The
            // header's row views therefore stay null, and onBindViewHolder returns before touching
            // them.
            mInitialsView = (this instanceof HeaderViewHolder) ? null : (TextView) view.findViewById(R.id.listitem_template_initials);
            mNameView = (this instanceof HeaderViewHolder) ? null : (TextView) view.findViewById(R.id.listitem_template_name);
            // A TextView needs the selected state to run a marquee, if its layout sets that
            // ellipsize mode.
            if (mNameView != null) mNameView.setSelected(true);
            mDraftCaption = (this instanceof HeaderViewHolder) ? null : (TextView) view.findViewById(R.id.listitem_template_draft);
            mLoading = (this instanceof HeaderViewHolder) ? null : (ProgressBar) view.findViewById(R.id.listitem_template_isLoading);
        }

        @Override
        public String toString() {
            return super.toString() + ":" + mNameView;
        }
    }

    public class HeaderViewHolder extends TemplateRecyclerViewAdapter.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
            // An empty listener makes the header clickable, so a tap on it stops there and does
            // nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }
}
