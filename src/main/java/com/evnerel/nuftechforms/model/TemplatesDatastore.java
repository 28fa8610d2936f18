/*
 * Holds the templates loaded from local storage, keyed by id. The full list is published through a
 * BehaviorSubject, and a single template is published through a PublishSubject each time its form
 * is downloaded. Both subjects are observed on the Android main thread. getTemplates sorts by a
 * natural order of names, in which runs of digits compare by numeric value.
 */
package com.evnerel.nuftechforms.model;

import com.evnerel.nuftechforms.managers.LocalStorageController;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TemplatesDatastore {

    private Subject<List<Template>> mTemplateListSubject = BehaviorSubject.create();
    /**
     * PublishSubject: a template update reaches only the observers subscribed at that moment.
     */
    private Subject<Template> mTemplatesSubject = PublishSubject.create();

    private HashMap<String, Template> mTemplates = new HashMap<>();

    public TemplatesDatastore() {

    }

    public void clear() {
        mTemplates = new HashMap<>();
        mTemplateListSubject.onNext(new ArrayList<>());
    }

    public void loadTemplates() {
        // Replaces the map, so a template that is no longer in local storage disappears. If ids
        // repeat, the map keeps the last one, but the emitted list still holds every entry as
        // loaded.
        mTemplates = new HashMap<>();

        List<Template> templates = LocalStorageController.get().listTemplates();
        for (Template template : templates) {
            mTemplates.put(template.id, template);
        }

        mTemplateListSubject.onNext(templates);
    }

    public void templateDownloaded(IForm form) {
        String templateId = form.getId();

        // A download for an id that is not loaded is ignored, and nothing is emitted.
        Template template = mTemplates.get(templateId);
        if (template != null) {
            template.form = form;
            mTemplatesSubject.onNext(template);
        }

    }

    public List<Template> getTemplates() {

        List<Template> list = new ArrayList<>(mTemplates.values());

        Collections.sort(list, new TemplateComparator());

        return list;
    }

    public Template getTemplate(String templateId) {
        if (!mTemplates.containsKey(templateId))  {
            return null;
        }
        return mTemplates.get(templateId);
    }


    public void subscribeList(DisposableObserver<List<Template>> observer) {
        mTemplateListSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public void subscribe(DisposableObserver<Template> observer) {
        mTemplatesSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public class TemplateComparator implements Comparator<Template> {

        /**
         * Compares two digit runs from their first character: the longer run wins, and for equal
         * lengths the first differing digit sets bias. Example: "12a" vs "9b" gives bias -1 at '1'
         * vs '9', then 'b' ends the second run first, so +1 is returned and 12 sorts after 9.
         */
        int compareRight(String a, String b) {
            int bias = 0;
            for (int ia = 0, ib = 0; ; ia++, ib++) {
                char ca = charAt(a, ia);
                char cb = charAt(b, ib);
                if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
                    return bias;
                } else if (!Character.isDigit(ca)) {
                    return -1;
                } else if (!Character.isDigit(cb)) {
                    return +1;
                } else if (ca == 0 && cb == 0) {
                    return bias;
                } else if (bias == 0) {
                    if (ca < cb) {
                        bias = -1;
                    } else if (ca > cb) {
                        bias = +1;
                    }
                }
            }
        }

        @Override
        public int compare(Template templateLeft, Template templateRight) {
            String a = templateLeft.name;
            String b = templateRight.name;

            if (a == null) {
                a = "";
            }
            if (b == null) {
                b = "";
            }

            // Walks both names together, skipping spaces and zeros before each compared character
            // and handing matching digit runs to compareRight.
            for (int ia = 0, ib = 0, nza, nzb; ; ia++, ib++) {
                char ca = charAt(a, ia);
                char cb = charAt(b, ib);

                // skip/ignore leading zeros/spaces
                nza = 0;
                // nza counts the zeros just before the next significant character, and a space
                // resets it.
                while (Character.isSpaceChar(ca) || ca == '0') {
                    if (ca == '0') {
                        nza++;
                    } else {
                        // only count consecutive zeroes
                        nza = 0;
                    }
                    ca = charAt(a, ++ia);
                }

                nzb = 0;
                while (Character.isSpaceChar(cb) || cb == '0') {
                    if (cb == '0') {
                        nzb++;
                    } else {
                        // only count consecutive zeroes
                        nzb = 0;
                    }
                    cb = charAt(b, ++ib);
                }

                // process run of digits
                if (Character.isDigit(ca) && Character.isDigit(cb)) {
                    // Example: "Form 2" vs "Form 10" matches up to the digits, then
                    // compareRight("2", "10") returns -1 because "2" is the shorter run, so "Form
                    // 2" sorts first.
                    int bias = compareRight(a.substring(ia), b.substring(ib));
                    if (bias != 0) {
                        return bias;
                    }
                }

                // Both names are exhausted at this point, and the counts of zeros skipped in this
                // last step decide the order.
                if (ca == 0 && cb == 0) {
                    // The strings compare the same; the one with fewer
                    // leading zeroes sorts first.
                    return nza - nzb;
                }

                // Other characters compare by char code, so the order is case-sensitive: 'B' (66)
                // sorts before 'a' (97).
                if (ca < cb) {
                    return -1;
                } else if (ca > cb) {
                    return +1;
                }
            }
        }

        /**
         * Returns char 0 past the end; it is neither a digit nor a space character, so the skip
         * loops and digit checks stop there.
         */
        char charAt(String s, int index) {
            if (index >= s.length()) {
                return (char) 0;
            } else {
                return s.charAt(index);
            }
        }

    }
}
