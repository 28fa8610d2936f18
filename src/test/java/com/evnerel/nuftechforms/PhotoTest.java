package com.evnerel.nuftechforms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.activities.FormSelectActivity;
import com.evnerel.nuftechforms.view.inputs.UiPhoto;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppTestCase {

    @Test
    public void probe() {
        FormSelectActivity list = signInToFormList();
        for (int i = 0; i < 8; i++) {
            long end = System.currentTimeMillis() + 1000;
            waitFor("x", () -> System.currentTimeMillis() > end);
            StringBuilder b = new StringBuilder();
            for (com.evnerel.nuftechforms.model.Template t : com.evnerel.nuftechforms.managers.ApplicationController.get().getTemplatesDatastore().getTemplates()) b.append(t.id + ":" + t.name + ":" + t.getIsReady() + " ");
            int n = 0; for (View v : allViews(list.getWindow().getDecorView())) if (v.getId() == R.id.listitem_template_name) n++;
            System.out.println("templates " + b + " rows " + n);
        }
        View[] row = new View[1];
        waitFor("Site Inspection ready", () -> {
            for (View v : allViews(list.getWindow().getDecorView())) {
                if (v.getId() == R.id.listitem_template_name && "Site Inspection".contentEquals(((TextView) v).getText())) {
                    View item = (View) v.getParent();
                    while (item.findViewById(R.id.listitem_template_isLoading) == null) item = (View) item.getParent();
                    if (item.findViewById(R.id.listitem_template_isLoading).getVisibility() == View.GONE) { row[0] = item; return true; }
                }
            }
            return false;
        });
        row[0].performClick();
        FormActivity form = startNext(list, FormActivity.class);
        ViewPager pager = form.findViewById(R.id.form_pager);
        pager.setCurrentItem(3);
        waitFor("idle", () -> true);
        Fragment page = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.form_pager + ":3");
        RecyclerView rv = null;
        for (View v : allViews(page.getView())) if (v instanceof RecyclerView) rv = (RecyclerView) v;
        System.out.println("items " + rv.getAdapter().getItemCount());
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        waitFor("idle", () -> true);
        for (View v : allViews(page.getView())) System.out.println(" v " + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? form.getResources().getResourceEntryName(v.getId()) : "") + " " + v.getVisibility());
    }
}
