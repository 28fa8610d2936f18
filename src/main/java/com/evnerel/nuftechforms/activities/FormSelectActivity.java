/*
 * Lists the forms the user can open and opens FormActivity for a chosen template or task.
 * FormListActivity gets three tabs from getTabs: new templates, an inbox shown only when its
 * feature switch is on, and in-progress tasks. A scanned NFC tag, whether on first creation or
 * through onNewIntent, is resolved to a list of forms shown in a FormSelectDialogFragment, and the
 * pick comes back through onFormSelected to StartForm. When a new intent carries a submitted task
 * id, an undo snackbar appears: pressing Undo returns the task to in progress, and any other
 * dismissal marks that task and every presubmitted task as pending or submitted. WorkManager
 * updates arrive in onChanged and drive the status bar's spinner, message and dismiss button.
 */
package com.evnerel.nuftechforms.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;
import androidx.work.WorkInfo;

import com.google.android.material.snackbar.Snackbar;
import com.evnerel.nuftechforms.FeatureSwitches;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.enums.PublishedStatus;
import com.evnerel.nuftechforms.exceptions.CannotResolveNFCException;
import com.evnerel.nuftechforms.exceptions.CannotSignOutException;
import com.evnerel.nuftechforms.fragments.FormSelectDialogFragment;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.LocalStorageController;
import com.evnerel.nuftechforms.managers.nfc.PushDataResolver;
import com.evnerel.nuftechforms.model.FirebaseTask;
import com.evnerel.nuftechforms.model.TabDefinition;
import com.evnerel.nuftechforms.model.Task;
import com.evnerel.nuftechforms.model.TaskInfo;
import com.evnerel.nuftechforms.model.Template;
import com.evnerel.nuftechforms.model.forms.interfaces.IMetadata;
import com.evnerel.nuftechforms.util.AndroidLogHelper;
import com.evnerel.nuftechforms.util.IntentCodes;
import com.evnerel.nuftechforms.util.UiUtils;
import com.evnerel.nuftechforms.util.listeners.OnFormSelectedListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormSelectActivity extends FormListActivity implements OnFormSelectedListener {
    private static String TAG = FormSelectActivity.class.getSimpleName();
    /**
     * Intent extra keys under which StartForm passes the template id and, when it is not blank,
     * the task id to FormActivity.
     */
    public static String FORM_ID = "formId";
    public static String TASK_ID = "taskId";

    public FormSelectActivity() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores a dialog already shown; a screen finishing
        // for sign-in has handed the tag on.
        if (savedInstanceState == null && !isFinishing()) {
            showNfcForms(getIntent());
        }
    }

    /**
     * A scanned tag lists the forms holding its section; any other intent is left alone.
     */
    private void showNfcForms(Intent intent) {
        // Only NDEF-discovered intents carry a tag; launcher and other intents return here, so
        // onCreate and onNewIntent can both call this unconditionally.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            return;
        }
        try {
            // A tag that cannot be resolved raises CannotResolveNFCException, and its message is
            // shown as a toast instead of the dialog.
            List<IMetadata> forms = new PushDataResolver().resolveForms(intent);
            FormSelectDialogFragment.newInstance(forms).show(getSupportFragmentManager(), "formSelect");
        } catch (CannotResolveNFCException e) {
            UiUtils.MakeToast(this, e.getMessage());
        }
    }

    /**
     * Callback from the NFC form dialog; only the collection id is used, and the name is ignored.
     */
    @Override
    public void onFormSelected(String collectionId, String collectionName) {
        StartForm(collectionId);
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back reports RESULT_OK, while performSignOut reports RESULT_CANCELED, so
        // the caller can tell a plain exit from a sign-out.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Passing null submits only tasks already in PRESUBMIT status, because no task id equals null;
     * it then asks the network controller to sync.
     */
    protected void forceRefresh(){
        submitAllPresubmittedForms(null);
        ApplicationController.get().getNetworkController().SyncNow();
    }

    /**
     * Sign-out is refused while the upload queue holds forms. Otherwise it goes straight through
     * when nothing is in progress, or asks first because in-progress forms would be deleted. The
     * refusal is thrown and caught here only to send its message to a single toast.
     */
    private void signOut(){
        try {
            if (!LocalStorageController.get().isUploadQueueEmpty()) {
                AndroidLogHelper.d("signout", "Cannot sign out - there are still forms waiting to be uploaded. Try refreshing first.");
                throw new CannotSignOutException("Cannot sign out - there are still forms waiting to be uploaded. Try refreshing first.");
            }

            if (LocalStorageController.get().isInProgressListEmpty()) {
                AndroidLogHelper.d("signout", "no forms in progress, signing out");
                performSignOut();
            }
            else {
                AndroidLogHelper.d("signout", "forms in progress found, prompting user");
                inProgressFormsRemainingPrompt();
            }
        }
        catch(CannotSignOutException csoe) {
            UiUtils.MakeToast(this, csoe.getMessage());
        }
    }

    private void performSignOut() {
        // Plays the backward transition and sets RESULT_CANCELED before handing over to
        // ApplicationController, which carries out the sign-out.
        overridePendingTransition(R.anim.hold, R.anim.activity_back);
        setResult(RESULT_CANCELED);
        ApplicationController.get().OnSignOut(this, true);
    }

    private void inProgressFormsRemainingPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You still have forms in progress. If you sign out, they will be deleted. Do you want to continue?").setTitle("Sign Out");

        // Only Yes signs out; No, Back or a touch outside the dialog closes it and leaves the user
        // signed in.
        builder.setPositiveButton("Yes", (dialog, id) -> performSignOut());

        builder.setNegativeButton("No", (dialog, id) -> {
            // do nothing
        });

        builder.setCancelable(true);

        builder.setOnCancelListener(dialog -> {
                //do nothing
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.formselect, menu);

        // Filter the form list as the search text changes
        SearchView searchView = (SearchView) menu.findItem(R.id.forms_action_search).getActionView();
        // Both submitting and each keystroke filter the list; returning false lets the SearchView
        // keep its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterForms(query);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                filterForms(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item returns true; any other id goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_refresh:
                forceRefresh();
                return true;
            case R.id.action_settings:
                ShowSettings();
                return true;
            case R.id.action_sign_out:
                signOut();
                return true;
            case R.id.action_upload_progress:
                showUploadProgress();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a blank form from a template. The result comes back under IntentCodes.FORM_ACTIVITY,
     * and the new screen slides in while this one holds.
     */
    public void StartForm(String formId)
    {
        Intent formIntent = new Intent(this, FormActivity.class);
        formIntent.putExtra(FORM_ID, formId);
        startActivityForResult(formIntent, IntentCodes.FORM_ACTIVITY);

        overridePendingTransition(R.anim.activity_in, R.anim.hold);
    }

    public void StartForm(String formId, String taskId)
    {
        Intent formIntent = new Intent(this, FormActivity.class);
        formIntent.putExtra(FORM_ID, formId);
        // A null or blank task id is left out, so the intent then matches the one built by the
        // single-argument overload.
        if (!StringUtils.isBlank(taskId))
            formIntent.putExtra(TASK_ID, taskId);
        startActivityForResult(formIntent, IntentCodes.FORM_ACTIVITY);

        overridePendingTransition(R.anim.activity_in, R.anim.hold);
    }

    private void ShowSettings(){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);

    }
    private void showUploadProgress() {
        Intent intent = new Intent(this, UploadQueueActivity.class);
        startActivity(intent);

    }


    /**
     * May be called off the UI thread, so the view work is posted to it. The bar shows while
     * syncing or after a failure, and the spinner replaces the dismiss button only while syncing.
     * Example: sync_pending false and error true show the bar with the failure message and the
     * dismiss button.
     */
    public void UpdateSyncUI(boolean sync_pending, boolean error, String message){
        runOnUiThread(() -> {
            View v = findViewById(R.id.formselect_statusbar);
            TextView statusbar_text_view = v.findViewById(R.id.formselect_statusbar_text);
            statusbar_text_view.post(() -> statusbar_text_view.setText(message));

            setProgressSpinnerVisibility(sync_pending);
            setStatusBarVisiblity(sync_pending || error);
        });
    }

    private void setProgressSpinnerVisibility(Boolean show){
        View v = findViewById(R.id.formselect_statusbar);
        final ProgressBar progress_bar = v.findViewById(R.id.formselect_statusbar_progress);
        final ImageButton dismiss_button = v.findViewById(R.id.formselect_statusbar_dismiss);
        v.post(() -> {
            if(show) {
                progress_bar.setVisibility(View.VISIBLE);
                dismiss_button.setVisibility(View.INVISIBLE);
            }
            else {
                progress_bar.setVisibility(View.INVISIBLE);
                dismiss_button.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setStatusBarVisiblity(Boolean show){
        View v = findViewById(R.id.formselect_statusbar);
        v.post(() -> {
            if(show) {
                v.setVisibility(View.VISIBLE);
            }
            else {
                v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides the status bar without changing its message or spinner.
     */
    public void dismissStatusBar(View v) {
        setStatusBarVisiblity(false);
    }

    @Override
    public void onListFragmentInteraction(TaskInfo item) {
        // A task item opens its template together with its own task id; a template item opens with
        // the template id alone.
        StartForm(item.templateId, item.id);
    }

    @Override
    public void onListFragmentInteraction(Template item) {
        StartForm(item.id);
    }

    /**
     * Checks every work item. Any RUNNING item turns the spinner on, and any FAILED item marks an
     * error and takes its output "message", with the last failed item's message winning. Example:
     * one RUNNING and one FAILED item show the bar with the spinner and the failure text; a null
     * or empty list hides the bar.
     */
    @Override
    public void onChanged(List<WorkInfo> workInfoList) {
        String message = "Syncing";
        boolean hasRunning = false;
        boolean hasFailed = false;

        if(workInfoList != null){
            for (WorkInfo workInfo: workInfoList) {

                if (workInfo.getState() == WorkInfo.State.RUNNING) {
                    hasRunning = true;
                }

                if (workInfo.getState() == WorkInfo.State.FAILED) {
                    message = workInfo.getOutputData().getString("message");
                    hasFailed = true;
                }
            }
        }

        UpdateSyncUI(hasRunning, hasFailed, message);
    }

    @Override
    protected List<TabDefinition> getTabs() {
        // Tabs appear in this order: New Form, Inbox only when FeatureSwitches.ShowInbox is set,
        // then In Progress, each filtered by its status set from LocalStorageController.
        List<TabDefinition> tabs = new ArrayList<>();

        // new form tab
        tabs.add(new TabDefinition("New Form",
                LocalStorageController.getTemplateStatuses(),
                TabDefinition.TabType.TEMPLATE));

        if(FeatureSwitches.ShowInbox) {
            // tasks assigned to current user tab
            tabs.add(new TabDefinition("Inbox",
                    LocalStorageController.getAssignedStatuses(),
                    TabDefinition.TabType.TASK));
        }

        // inprogress tasks tab
        tabs.add(new TabDefinition("In Progress",
                LocalStorageController.getInProgressStatuses(),
                TabDefinition.TabType.TASK));
        return tabs;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tag scan shows the form dialog, and a "SubmittedTaskId" extra opens the undo window
        // for that submission.
        showNfcForms(intent);

        String submittedTaskId = intent.getStringExtra("SubmittedTaskId");

        if (!TextUtils.isEmpty(submittedTaskId)) {
            showUndoSnackbar(submittedTaskId);
        }
    }

    private void submitForm (String submittedTaskId) {
        // A task whose assets are still uploading becomes PENDING; otherwise it becomes SUBMITTED.
        if(ApplicationController.get().getNetworkController().getAssetSyncManager().HasUploadsPending(submittedTaskId))
            new FirebaseTask(submittedTaskId).setStatus(PublishedStatus.PENDING);
        else
            new FirebaseTask(submittedTaskId).setStatus(PublishedStatus.SUBMITTED);
    }

    private void undoSubmitForm (String submittedTaskId) {
        // Undo only resets this task to INPROGRESS; other presubmitted tasks wait for a later
        // refresh or the next snackbar dismissal.
        new FirebaseTask(submittedTaskId).setStatus(PublishedStatus.INPROGRESS);
    }

    private void submitAllPresubmittedForms(String taskId){
        // submit every presubmitted task as well as the given task
        for (Task t : ApplicationController.get().getTasksDatastore().getTasks()) {
            // Status is matched by its enum string. When taskId is null, as from forceRefresh,
            // only PRESUBMIT tasks qualify.
            if(t.info.status.equals(PublishedStatus.PRESUBMIT.toString()) || t.info.id.equals(taskId)) {
                submitForm(t.info.id);
            }
        }
    }

    private void showUndoSnackbar(String submittedTaskId) {
        // The helper may return null, and that case is handled below.
        @Nullable Snackbar snackbar = showLongSnackbar("Submitting form");

        if (snackbar != null) {
            snackbar.setAction("Undo", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    undoSubmitForm(submittedTaskId);
                }
            });
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar dismissedSnackbar, int event) {
                    super.onDismissed(dismissedSnackbar, event);
                    // A timeout, a swipe or a replacing snackbar submits the tasks.
                    // DISMISS_EVENT_ACTION means Undo was pressed and the status was already
                    // reset, so nothing is submitted.
                    if (event != DISMISS_EVENT_ACTION) submitAllPresubmittedForms(submittedTaskId);
                }
            });
        }
        else {
            // If for some reason we couldn't show a snackbar still ensure we submit the form
            submitAllPresubmittedForms(submittedTaskId);
        }
    }
}
