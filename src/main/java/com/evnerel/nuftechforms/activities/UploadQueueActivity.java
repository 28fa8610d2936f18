/*
 * FormListActivity subclass that shows a single tab, "Uploading", listing tasks whose status is
 * among LocalStorageController.getUploadingStatuses(). Work-info updates and taps on templates or
 * tasks are ignored, so the screen only displays the queue.
 */
package com.evnerel.nuftechforms.activities;

import android.os.Bundle;

import androidx.work.WorkInfo;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.managers.LocalStorageController;
import com.evnerel.nuftechforms.model.TabDefinition;
import com.evnerel.nuftechforms.model.TaskInfo;
import com.evnerel.nuftechforms.model.Template;

import java.util.ArrayList;
import java.util.List;

public class UploadQueueActivity extends FormListActivity {
    private static String TAG = "UploadQueueActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.title_activity_upload_queue));
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {

    }

    @Override
    public void onListFragmentInteraction(Template item) {

    }

    @Override
    public void onListFragmentInteraction(TaskInfo taskInfo) {
 //Don't think anything is needed here
    }

    /**
     * Overrides the parent's tabs with this single task-type tab.
     */
    protected List<TabDefinition> getTabs(){

        List<TabDefinition> tabsToReturn = new ArrayList<TabDefinition>();

        tabsToReturn.add(new TabDefinition("Uploading", LocalStorageController.getUploadingStatuses(),TabDefinition.TabType.TASK));
        return tabsToReturn;
    }
}
