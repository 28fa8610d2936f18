package com.evnerel.nuftechforms;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.activities.FormSelectActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.util.Map;

public class FormScreenTest extends AppTestCase {

    static Object db(String path) throws Exception {
        java.lang.reflect.Field root = FirebaseDatabase.class.getDeclaredField("mRoot");
        root.setAccessible(true);
        Object node = root.get(FirebaseDatabase.getInstance());
        for (String s : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return node;
    }

    static void waitForMs(long ms) { long end = System.currentTimeMillis() + ms; try { waitFor("x", () -> System.currentTimeMillis() > end); } catch (Throwable t) {} }
    static View page(Fragment f) { return f.getView(); }

    /** Clicks the row named name on tab tab of the form list, once it is shown and not loading. */
    static FormActivity open(FormSelectActivity list, int tab, String name) {
        ViewPager pager = list.findViewById(R.id.formselect_pager);
        pager.setCurrentItem(tab);
        View[] row = new View[1];
        waitFor(name + " in the list", () -> {
            Fragment f = list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.formselect_pager + ":" + tab);
            if (f == null || f.getView() == null) return false;
            for (View v : allViews(f.getView())) {
                if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
                    View r = (View) v.getParent();
                    while (!(r.getParent() instanceof RecyclerView)) r = (View) r.getParent();
                    View loading = r.findViewById(R.id.listitem_template_isLoading);
                    if (loading == null || loading.getVisibility() != View.VISIBLE) {
                        row[0] = r;
                        return true;
                    }
                }
            }
            return false;
        });
        row[0].performClick();
        return startNext(list, FormActivity.class);
    }

    @Test
    public void explore() throws Exception {
        FormSelectActivity list = signInToFormList();
        for (int i = 0; i < 10; i++) {
            waitForMs(1000);
            java.util.List<com.evnerel.nuftechforms.model.Template> ts = com.evnerel.nuftechforms.managers.ApplicationController.get().getTemplatesDatastore().getTemplates();
            StringBuilder b = new StringBuilder();
            for (com.evnerel.nuftechforms.model.Template t : ts) b.append(t.id + ":" + t.name + ":" + t.getIsReady() + " ");
            System.out.println("templates " + b + " work " + androidx.work.WorkManager.getInstance().getWorkInfosForUniqueWork("FORM_SYNC_TASK_FORCED").get());
        }
        FormActivity form = open(list, 0, "Site Inspection");
        waitFor("page", () -> form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.form_pager + ":0") != null);
        Fragment f = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.form_pager + ":0");
        for (View v : allViews(f.getView())) System.out.println("V " + v.getClass().getSimpleName() + " " + (v instanceof TextView ? ((TextView) v).getText() : ""));
        System.out.println("tasks " + ((Map) db("organisations/org-acme/tasks")).keySet());
    }
}
