/*
 * Adapts a list of TaskInfo to RecyclerView rows, with an optional offline header as the first
 * row. When the header is visible, every task row sits one position lower, so getItemCount,
 * getItemViewType and onBindViewHolder all shift by the same headerViewVisible offset. Binding
 * fills each row from the task and the current user, and can replace the sub-identifier line with
 * the status or an upload percentage. Tapping a task row passes its TaskInfo to the listener given
 * at construction.
 */
package com.evnerel.nuftechforms.fragments;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.LocalStorageController;
import com.evnerel.nuftechforms.model.TaskInfo;
import com.evnerel.nuftechforms.model.UserInfo;
import com.evnerel.nuftechforms.util.ListUtil;
import com.evnerel.nuftechforms.util.UiUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TaskInfo} and makes a call to the
 * specified {@link TaskListFragment.OnListFragmentInteractionListener}.
 */
public class TaskRecyclerViewAdapter extends RecyclerView.Adapter<TaskRecyclerViewAdapter.ViewHolder> {

    /**
     * The list is stored as passed in setItems, not copied; the caller must call
     * notifyDataSetChanged afterwards.
     */
    private List<TaskInfo> mValues;
    private final TaskListFragment.OnListFragmentInteractionListener mListener;
    private final LayoutInflater inflater;

    private static final int FOOTER_VIEW = 1;
    /**
     * Default rows use the base adapter's view type, which is 0, so 2 does not clash with them.
     */
    private static final int HEADER_VIEW = 2;

    /**
     * Changing it without notifyDataSetChanged leaves positions off by one until the next refresh.
     */
    private boolean headerViewVisible = false;


    public class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
            // The header is clickable, but its listener does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }

    public TaskRecyclerViewAdapter(LayoutInflater inflater, TaskListFragment.OnListFragmentInteractionListener listener) {
        this.inflater = inflater;
        mValues = new ArrayList<>();
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The header uses the inflater from the constructor, while task rows inflate from the
        // parent's context.
        if (viewType == HEADER_VIEW) {
            View header = inflater.inflate(R.layout.offline_list_header, parent, false);
            return new HeaderViewHolder(header);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_taskinfo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // the offline header has nothing to bind
        if (holder instanceof HeaderViewHolder) {
            return;
        }

        UserInfo user = ApplicationController.get().getAccountController().getCurrentUser();
        // With no signed-in user the name stays empty, so any non-empty startedBy is shown.
        String username = "";
        if(user != null){
            username = user.email;
        }

        // Removes the header row from the position; e.g. with the header shown and three tasks,
        // the count is 4 and position 2 binds mValues[1].
        int itemPos = position - (headerViewVisible ? 1 : 0);
        TaskInfo item = mValues.get(itemPos);
        if (item == null){
            return;
        }

        // The date and the time are joined with a space, both taken from the task's millisecond
        // timestamp.
        DateFormat dateFormat = UiUtils.getDateFormat();
        DateFormat timeFormat = UiUtils.getTimeFormat();
        Date date = new Date(item.date.getMillis());
        String dateString = dateFormat.format(date) + " " + timeFormat.format(date);

        holder.mItem = item;
        holder.mNameView.setText(holder.mItem.name);
        holder.mInitialsView.setText(ListUtil.getInitials(holder.mItem.name));
        holder.mDateStartedView.setText(dateString);
        holder.mIdentMainView.setText(holder.mItem.identMain);
        holder.mIdentSubView.setText(holder.mItem.identSub);

        // For a submitted status, the status text replaces the sub-identifier.
        if(LocalStorageController.getSubmittedStatuses().contains(holder.mItem.status)){
            holder.mIdentSubView.setText(holder.mItem.status);
        }

        // This check runs last, so for a status in both sets the upload percentage wins.
        if(LocalStorageController.getPendingStatuses().contains(holder.mItem.status)){
            //get the progress of upload (percentage)
            int progress = ApplicationController.get().getNetworkController()
                    .getAssetSyncManager().getUploadProgressPercent(holder.mItem.id);

            holder.mIdentSubView.setText("UPLOADING: " + progress + "%");
        }

        // only show who started the task if it was someone other than the current user
        String startedBy = !holder.mItem.startedBy.equals(username) ? holder.mItem.startedBy : "";
        // Set on every bind, since holders are reused and could otherwise keep an old name.
        holder.mStartedByView.setText(startedBy);

        // The lambda reads holder.mItem when tapped, which is the item from the latest bind of
        // that reused holder.
        holder.mView.setOnClickListener(view -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra row for the header when it is visible.
        return mValues.size() + (headerViewVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 becomes the header, and only while the flag is set.
        if (position == 0 && headerViewVisible)
            return HEADER_VIEW;
        else
            return super.getItemViewType(position);
    }

    public void setItems(List<TaskInfo> values) {
        // The new list is not shown until notifyDataSetChanged runs.
        mValues = values;
    }

    public void setOfflineHeaderVisibility(@Nullable Activity activity, boolean visible) {
        // The flag changes together with the refresh on the UI thread, so that this can be
        // called from any thread. With a null activity, the flag changes at once and only shows
        // on the next refresh.
        if (activity == null)
            headerViewVisible = visible;
        else
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Setting the flag and notifying in the same UI-thread step keeps item counts
                    // and positions matching the data RecyclerView sees.
                    headerViewVisible = visible;
                    notifyDataSetChanged();
                }
            });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mInitialsView;
        public final TextView mIdentMainView;
        public final TextView mIdentSubView;
        public final TextView mDateStartedView;
        public final TextView mStartedByView;

        public TaskInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            // A HeaderViewHolder runs this constructor through super, so this check is true there
            // and all its views stay null; onBindViewHolder returns early for it.
            boolean isHeaderViewHolder = (this instanceof HeaderViewHolder);
            mInitialsView = isHeaderViewHolder ? null : view.findViewById(R.id.listitem_task_initials);
            mNameView = isHeaderViewHolder ? null : view.findViewById(R.id.listitem_task_name);
            // If the layout uses marquee ellipsizing, the name only scrolls while it is selected.
            if (mNameView != null) {
                mNameView.setSelected(true);
            }
            mIdentMainView = isHeaderViewHolder ? null : view.findViewById(R.id.listitem_task_identMain);
            mIdentSubView = isHeaderViewHolder ? null : view.findViewById(R.id.listitem_task_identSub);

            mDateStartedView = isHeaderViewHolder ? null : view.findViewById(R.id.listitem_task_dateStarted);

            mStartedByView = isHeaderViewHolder ? null : view.findViewById(R.id.listitem_task_startedBy);
        }

        @Override
        public String toString() {
            return super.toString() + ":" + mNameView + "@" + mDateStartedView;
        }
    }
}
