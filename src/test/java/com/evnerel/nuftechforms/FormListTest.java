package com.evnerel.nuftechforms;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.nuftechforms.activities.FormListActivity;
import com.evnerel.nuftechforms.activities.FormSelectActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FormListTest extends AppTestCase {

    static List<String> rows(FormListActivity activity, int tab, int textId) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.formselect_pager + ":" + tab);
        List<String> out = new ArrayList<>();
        if (f == null || f.getView() == null) return out;
        RecyclerView list = f.getView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (View v : allViews(list)) {
            if (v.getId() == textId) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    @Test
    public void probe() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("PROC [" + android.app.Application.getProcessName() + "] [" + androidx.test.core.app.ApplicationProvider.getApplicationContext().getApplicationInfo().processName + "]");
        FormSelectActivity list = signInToFormList();
        long t = System.currentTimeMillis();
        try { waitFor("templates", () -> rows(list, 0, R.id.listitem_template_name).size() >= 2); } catch (Throwable e) { e.printStackTrace(); }
        System.out.println("PROBE " + rows(list, 0, R.id.listitem_template_name) + " in " + (System.currentTimeMillis() - t));
    }
}
