/*
 * Shows templates in a swipe-to-refresh list and passes a tapped entry to the hosting activity,
 * which must implement the nested listener. Items come in through updateItems or notifyItemChanged
 * and are kept in mItems, so they can arrive before the view exists and appear once onCreateView
 * builds the adapter. A listener registered with NetworkController in onCreate, and cleared in
 * onDestroy, toggles an offline header row that the adapter places above the items. Pulling to
 * refresh asks the network controller to sync.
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
import com.evnerel.nuftechforms.model.Template;
import com.evnerel.nuftechforms.util.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TemplateListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = this.getClass().getName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_STATUSES_TO_SHOW = "statuses-to-show";
    private String mTitle = "";
    private ArrayList<String> mStatusesToShow = null;
    private OnListFragmentInteractionListener mListener;
    private List<Template> mItems;
    TemplateRecyclerViewAdapter viewAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    protected UUID uuid = UUID.randomUUID();
    public TemplateListFragment() {
    }

    /**
     * The title and statuses go both into the fields and into the arguments. The fields serve this
     * instance. The arguments let onCreate restore them when the system recreates the fragment
     * through the empty constructor.
     */
    public static TemplateListFragment newInstance(String title, ArrayList<String> statusesToShow) {
        TemplateListFragment fragment = new TemplateListFragment();
        fragment.mTitle = title;
        fragment.mStatusesToShow = statusesToShow;
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_STATUSES_TO_SHOW, statusesToShow);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.mTitle = getArguments().getString(ARG_TITLE);
            this.mStatusesToShow = getArguments().getStringArrayList(ARG_STATUSES_TO_SHOW);
        }

        // onDestroy passes null to the same static setter to unregister. A change that comes
        // before onCreateView finds no adapter and is dropped, and onCreateView then reads the
        // current status itself.
        NetworkController.setTemplateListNetworkChangeListener(new NetworkChangeListener(){
            @Override
            public void onNetworkStatusChanged(boolean isOnline) {
                setOfflineHeaderVisibility(!isOnline);
            }
        });
    }

    public void setOfflineHeaderVisibility(boolean visible){
        if(viewAdapter!=null){
            viewAdapter.setOfflineHeaderVisibility(getActivity(), visible);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_list, container, false);
        // The adapter is built before the layout check, so updateView and the header always find
        // an adapter once the view exists. mListener is already set here because onAttach runs
        // before onCreateView.
        viewAdapter = new TemplateRecyclerViewAdapter(inflater, mListener);

        // Set the viewAdapter
        if (view instanceof SwipeRefreshLayout) {
            Context context = view.getContext();
            RecyclerView recyclerView;
            swipeRefreshLayout = (SwipeRefreshLayout) view;
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.rugged_primary, R.color.rugged_primary_dark);
            recyclerView = view.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(viewAdapter);
        }
        // Items pushed before the view existed are shown here. The header also follows the current
        // connection state instead of waiting for the next change.
        updateView();
        setOfflineHeaderVisibility(!NetworkController.getNetworkConnected());
        return view;
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once rather than when the sync ends, so the gesture only triggers
        // SyncNow.
        if(swipeRefreshLayout!=null)swipeRefreshLayout.setRefreshing(false);
        ApplicationController.get().getNetworkController().SyncNow();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener interface fails at attach time instead of later, when a row
        // is tapped.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkController.setTemplateListNetworkChangeListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public String getTitle(){
        return mTitle;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Template item);
    }

    /**
     * The list is kept by reference, and updateView hands that same reference to the adapter. The
     * in-place replacement in notifyItemChanged therefore also changes what the adapter holds.
     */
    public void updateItems(final List<Template> items){
        mItems = items;
        updateView();
    }

    public void updateView(){
        if(viewAdapter==null){
            LogHelper.warning(TAG, "No viewadapter set " + uuid.toString());
            return;
        }
        if(mItems==null) {
            return;
        }
        viewAdapter.setItems(mItems);
        viewAdapter.notifyDataSetChanged();
    }

    /**
     * Matches entries by id and swaps in the new object. The position adds the header offset: with
     * the header shown and 3 items, getItemCount is 4, so list index 1 becomes 1 + 4 - 3 = 2.
     */
    public void notifyItemChanged(Template item){
        if(mItems==null) return;
        if(item==null) return;
        for(Template template : mItems){
            if(template.id.equals(item.id)){
                int index = mItems.indexOf(template);
                mItems.set(index, item);
                // Before onCreateView there is no adapter; onCreateView shows the list as it is.
                if(viewAdapter!=null) viewAdapter.notifyItemChanged(index + viewAdapter.getItemCount() - mItems.size());
            }
        }
    }
}
