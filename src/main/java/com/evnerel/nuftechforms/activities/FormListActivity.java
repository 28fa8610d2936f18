/*
 * Shows a tabbed screen of task and template lists. A subclass defines the tabs in getTabs, and
 * FormsPagerAdapter turns each tab into a TaskListFragment or TemplateListFragment. While the
 * screen is resumed, observers on the tasks and templates datastores trigger updateFragments. It
 * filters the current lists by a case-insensitive name match and pushes them into every tab
 * fragment that has been created. A change to one template is forwarded on its own through
 * notifyFragments. Without a signed-in user, the screen hands off to MainActivity and closes.
 */
package com.evnerel.nuftechforms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;

import com.google.android.material.tabs.TabLayout;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.fragments.TaskListFragment;
import com.evnerel.nuftechforms.fragments.TemplateListFragment;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.model.TabDefinition;
import com.evnerel.nuftechforms.model.Task;
import com.evnerel.nuftechforms.model.Template;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public abstract class FormListActivity extends BaseActivity implements Observer<List<WorkInfo>>, TaskListFragment.OnListFragmentInteractionListener, TemplateListFragment.OnListFragmentInteractionListener {

    protected FormsPagerAdapter formsPagerAdapter;
    protected ViewPager mViewPager;
    /**
     * Null or empty means no filtering. It is set through filterForms.
     */
    private String currentFilter;
    /**
     * Holds the tab definitions from getTabs. The default adapter and both fragment loops read
     * this list.
     */
    private List<TabDefinition> tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With nobody signed in, as when a scanned tag starts this screen, sign-in comes first and
        // is handed this screen's intent, which it passes on to the list it opens.
        if (ApplicationController.get().getAccountController().getCurrentUser() == null) {
            startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));
            finish();
            // Returning here stops the code below from reading orgName from a null user.
            return;
        }
        // This must be set before getPagerAdapter runs, because the default adapter is built from
        // this field.
        tabs = getTabs();
        setContentView(R.layout.activity_form_select);
        Toolbar toolbar = findViewById(R.id.formselect_toolbar);
        setSupportActionBar(toolbar);

        TabLayout tabLayout = findViewById(R.id.formselect_tablayout);

        String orgTitle = ApplicationController.get().getAccountController().getCurrentUser().orgName;
        // A null or empty organisation name falls back to the app name.
        setTitle(TextUtils.isEmpty(orgTitle) ? getResources().getString(R.string.app_name) : orgTitle);

        // A list page made after the datastores last emitted gets the current lists as it attaches.
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> updateFragments());
        formsPagerAdapter = getPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.formselect_pager);
        mViewPager.setAdapter(formsPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Adds one tab per adapter page, with titles taken from the TabDefinitions in the same
        // order as the pages.
        for (int i = 0; i < formsPagerAdapter.getCount(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(formsPagerAdapter.getPageTitle(i)));
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateFragments();
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Stores the filter and refreshes right away; later datastore updates keep using it.
     */
    protected void filterForms(String filter) {
        currentFilter = filter;
        updateFragments();
    }

    /**
     * Builds each page from its TabDefinition, passing the tab's title and statuses to the
     * fragment.
     */
    public class FormsPagerAdapter extends FragmentPagerAdapter {
        private List<TabDefinition> tabs;

        public FormsPagerAdapter(FragmentManager fm, List<TabDefinition> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            TabDefinition tab = tabs.get(position);
            // Only the TASK and TEMPLATE types produce a fragment.
            switch (tab.type) {
                case TASK:
                    return TaskListFragment.newInstance(tab.title, tab.statuses);
                case TEMPLATE:
                    return TemplateListFragment.newInstance(tab.title, tab.statuses);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // New observers are made on every resume because onPause disposes the old ones, and a
        // disposed observer cannot be subscribed again.
        tasksObserver = getTasksObserver();
        templatesListObserver = getTemplatesListObserver();
        templatesObserver = getTemplatesObserver();

        ApplicationController.get().getTasksDatastore().subscribe(tasksObserver);
        ApplicationController.get().getTemplatesDatastore().subscribe(templatesObserver);
        ApplicationController.get().getTemplatesDatastore().subscribeList(templatesListObserver);
        ApplicationController.get().getNetworkController().AttachSyncStatusListener(this, this);

        // The tasks datastore is started only after all observers are subscribed.
        ApplicationController.get().getTasksDatastore().Start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These disposals pair with the subscriptions in onResume, so no updates reach the
        // fragments while the screen is paused.
        tasksObserver.dispose();
        templatesObserver.dispose();
        templatesListObserver.dispose();
    }

    private DisposableObserver<List<Task>> tasksObserver;
    private DisposableObserver<List<Template>> templatesListObserver;
    private DisposableObserver<Template> templatesObserver;

    protected FormsPagerAdapter getPagerAdapter(FragmentManager fragmentManager) {
        return new FormsPagerAdapter(fragmentManager, tabs);
    }

    /**
     * The emitted list is ignored. updateFragments re-reads both datastores, so either list
     * changing refreshes every tab. Errors and completion are ignored.
     */
    public DisposableObserver<List<Task>> getTasksObserver() {
        return new DisposableObserver<List<Task>>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onNext(List<Task> tasks) {
                updateFragments();
            }
        };
    }

    /**
     * This one forwards the single changed template instead of rebuilding the lists.
     */
    public DisposableObserver<Template> getTemplatesObserver() {
        return new DisposableObserver<Template>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onNext(Template template) {
                notifyFragments(template);
            }
        };
    }

    public DisposableObserver<List<Template>> getTemplatesListObserver() {
        return new DisposableObserver<List<Template>>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onNext(List<Template> templateList) {
                updateFragments();
            }
        };
    }

    /**
     * Both lists are filtered with one lowercase substring match on the name. With the filter
     * "pump", "Pump check" and "MAIN PUMP" are kept and "Valve" is dropped. Every fragment of a
     * given type gets the same filtered list.
     */
    private void updateFragments() {
        List<Task> tasks = ApplicationController.get().getTasksDatastore().getTasks();
        List<Template> templates = ApplicationController.get().getTemplatesDatastore().getTemplates();

        List<Task> filteredTasks = new ArrayList<>();
        List<Template> filteredTemplate = new ArrayList<>();

        if (TextUtils.isEmpty(currentFilter)) {
            filteredTasks.addAll(tasks);
            filteredTemplate.addAll(templates);
        } else {
            for (Task t: tasks) {
                if (t.info.name.toLowerCase().contains(currentFilter.toLowerCase())) {
                    filteredTasks.add(t);
                }
            }
            for (Template template: templates) {
                if (template.name.toLowerCase().contains(currentFilter.toLowerCase())) {
                    filteredTemplate.add(template);
                }
            }
        }

        for (int i = 0; i < tabs.size(); i++) {
            // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
            // fragments it adds. Pages not created yet return null and are skipped, and they get
            // their lists from the attach listener instead.
            final String fragmentTag = "android:switcher:" + R.id.formselect_pager + ":" + i;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

            if (fragment instanceof TaskListFragment) {
                ((TaskListFragment)fragment).updateItems(filteredTasks);
            }

            if (fragment instanceof TemplateListFragment) {
                ((TemplateListFragment)fragment).updateItems(filteredTemplate);
            }
        }
    }

    /**
     * Only template fragments are told about the change; task fragments are left as they are.
     */
    private void notifyFragments(Template template) {
        for (int i = 0; i < tabs.size(); i++) {
            final String fragmentTag = "android:switcher:" + R.id.formselect_pager + ":" + i;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

            if (fragment instanceof TemplateListFragment) {
                ((TemplateListFragment)fragment).notifyItemChanged(template);
            }
        }
    }

    /**
     * Called once in onCreate. The list's order sets the order of the tabs and pages.
     */
    protected abstract List<TabDefinition> getTabs();
}
