/*
 * Shows the tasks whose status is in a chosen set, in a swipe-to-refresh list backed by
 * TaskRecyclerViewAdapter. The host activity pushes the full task list through updateItems, which
 * filters it, keeps the result and hands it to the adapter through updateView. A listener
 * registered in onCreate and removed in onDestroy tracks network state and toggles the adapter's
 * offline header. Swiping down starts a sync through the NetworkController, and taps on rows go to
 * the host activity's OnListFragmentInteractionListener.
 */
package com.evnerel.nuftechforms.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.NetworkChangeListener;
import com.evnerel.nuftechforms.managers.NetworkController;
import com.evnerel.nuftechforms.model.Task;
import com.evnerel.nuftechforms.model.TaskInfo;
import com.evnerel.nuftechforms.util.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class TaskListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_STATUSES_TO_SHOW = "statuses-to-show";

    private OnListFragmentInteractionListener mListener;
    private String mTitle = "";
    /**
     * Null until newInstance or the arguments supply it; updateItems uses it to keep only tasks
     * whose status it contains.
     */
    private ArrayList<String> mStatusesToShow = null;
    /**
     * Stays null until the first updateItems, so updateView has nothing to show before then.
     */
    private List<TaskInfo> mItems;
    private NetworkChangeListener networkChangeListener;


    SwipeRefreshLayout swipeRefreshLayout;
    TaskRecyclerViewAdapter viewAdapter;

    /**
     * Random per instance and only used in the log message, to tell apart fragment instances that
     * warn about a missing adapter.
     */
    protected UUID uuid = UUID.randomUUID();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TaskListFragment() {
    }

    @SuppressWarnings("unused")
    public static TaskListFragment newInstance(String title, ArrayList<String> statusesToShow) {
        TaskListFragment fragment = new TaskListFragment();
        fragment.mTitle = title;
        fragment.mStatusesToShow = statusesToShow;

        // The same values go into the arguments, because after recreation the framework uses the
        // empty constructor and only the arguments survive.
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_STATUSES_TO_SHOW, statusesToShow);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the arguments back here restores title and statuses on a recreated fragment.
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mStatusesToShow = getArguments().getStringArrayList(ARG_STATUSES_TO_SHOW);
        }

        networkChangeListener = new NetworkChangeListener() {
            @Override
            public void onNetworkStatusChanged(boolean isOnline) {
                setOfflineHeaderVisibility(!isOnline);
            }
        };

        // Paired with the removal in onDestroy, so the listener lives exactly as long as the
        // fragment.
        NetworkController.addTaskListNetworkChangeListener(networkChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkController.removeTaskListNetworkChangeListener(networkChangeListener);
    }

    /**
     * May run before a view exists; then the adapter is null and nothing happens. getActivity()
     * can be null here, in which case the adapter only records the flag.
     */
    public void setOfflineHeaderVisibility(boolean isOffline) {
        if (viewAdapter != null)
            viewAdapter.setOfflineHeaderVisibility(getActivity(), isOffline);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_list, container, false);
        // A fresh adapter for each new view. mListener is already set because onAttach runs before
        // onCreateView.
        viewAdapter = new TaskRecyclerViewAdapter(inflater, mListener);

        // Set the adapter
        if (view instanceof SwipeRefreshLayout) {
            // Only a SwipeRefreshLayout root gets the list wired up; any other root leaves the
            // adapter unattached.
            Context context = view.getContext();
            swipeRefreshLayout = (SwipeRefreshLayout) view;
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.rugged_primary, R.color.rugged_primary_dark);
            RecyclerView recyclerView = view.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(viewAdapter);
        }

        // Pushes items received before this view existed into the new adapter.
        updateView();
        // Sets the header from the current network state, since the change listener only reports
        // later changes.
        setOfflineHeaderVisibility(!NetworkController.getNetworkConnected());
        return view;
    }

    @Override
    public void onRefresh() {
        if (swipeRefreshLayout != null) {
            // Syncing runs in the background, so hide the refresh animation straight away
            swipeRefreshLayout.setRefreshing(false);
        }
        // Starts the sync; this method does not reload the list.
        ApplicationController.get().getNetworkController().SyncNow();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive item taps.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter keeps the listener it got in onCreateView.
        mListener = null;
    }

    public String getTitle() {
        return mTitle;
    }

    public void updateItems(List<Task> tasks) {
        List<TaskInfo> taskInfos = new ArrayList<>();
        for (Task task : tasks) {
            // Only tasks whose info.status is in the set are kept; e.g. with statuses [A, B],
            // tasks with statuses A, C and B leave two items.
            if (mStatusesToShow.contains(task.info.status)) {
                taskInfos.add(task.info);
            }
        }
        // Replaces the list outright rather than merging, so each call must pass every task.
        mItems = taskInfos;
        updateView();
    }

    public void updateView() {

        // Nothing to draw into yet; the items stay in mItems and onCreateView shows them later.
        if (viewAdapter == null) {
            LogHelper.warning(TAG, "No viewadapter set " + uuid.toString());
            return;
        }

        // The adapter keeps the list it already had.
        if (mItems == null) {
            return;
        }

        viewAdapter.setItems(mItems);

        viewAdapter.notifyDataSetChanged();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TaskInfo item);
    }
}
