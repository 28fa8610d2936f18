/*
 * Prepares a loaded form: it makes sure at least one page is marked as the confirmation page,
 * starts preloading every image the form refers to, then hands the form to
 * VisibilitySwitchResolver, whose result is returned. The confirmation step changes the form's
 * pages in place before the resolver runs, so the resolver sees the added parameter. Image URLs
 * come from the values of fields whose type parameter is the image type, and from the form's
 * report title, header and footer parameters.
 */
package com.evnerel.nuftechforms.util;

import android.util.Log;

import com.evnerel.nuftechforms.managers.flow.VisibilitySwitchResolver;
import com.evnerel.nuftechforms.model.forms.Parameter;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormAnalyser {
    private static final String TAG = "FormAnalyser";

    public static IForm Analyse(final IForm form) {
        IForm newform = EnsureFormHasConfirmPage(form);
        EnsureImagesArePreloaded(newform);
        return new VisibilitySwitchResolver().AnalyseForm(newform);
    }

    private static IForm EnsureFormHasConfirmPage(IForm form) {
        Boolean hasConfirmPage = false;
        List<IPage> pages = form.getPages();

        for (IPage p : pages) {
            if (ParamUtils.HasValue(p, "type", "confirmation")) {
                hasConfirmPage = true;
            }
        }

        // An empty page list is left as it is; otherwise only the last page changes, by gaining a
        // type=confirmation parameter.
        if (!hasConfirmPage && pages.size() > 0) {
            // last page wasn't set to confirmation, so set it
            IPage lastPage = pages.get(pages.size() - 1);

            IParameter param = new Parameter();
            param.setName("type");
            param.setValue("confirmation");
            ParamUtils.AddParam(lastPage, param);
        }

        return form;
    }

    private static void EnsureImagesArePreloaded(IForm form) {
        List<String> imageUrls = getAllImageUrls(form);

        // The image manager is called only when at least one URL was found.
        if (imageUrls.size() > 0)
            AndroidImageManager.get().preloadImages(imageUrls);
    }

    public static List<String> getAllImageUrls(IForm form) {
        List<String> list = new ArrayList<>();
        // Field URLs come first, then header URLs, and duplicates are kept.
        list.addAll(FindFieldImageUrls(form));
        list.addAll(FindHeaderImageUrls(form));
        return list;
    }

    public static List<String> FindFieldImageUrls(IForm form) {
        List<String> imageUrls = new ArrayList<>();

        for (IField f : FindImageFields(form)) {
            String value = f.getValue();

            if (StringUtils.isNotBlank(value))
                imageUrls.addAll(ImageUtils.getImagePaths(value));
        }

        return imageUrls;
    }

    public static List<com.evnerel.nuftechforms.model.forms.interfaces.IField> FindImageFields(IForm form) {
        List<IField> list = new ArrayList<>();
        Log.v(TAG, "Scanning image taskFields");

        for (IPage p : form.getPages()) {
            for (ISection s : p.getSections()) {
                for (IField f : s.getFields()) {
                    // Pages, sections and fields are walked in order, so the list follows the
                    // form's layout.
                    if (ParamUtils.HasValue(f, "type", Protocol.PARAM_FIELD_VALUEGROUP_IMAGETYPES))
                        list.add(f);
                }
            }
        }

        Log.v(TAG, "Found " + list.size() + " image taskFields");

        return list;
    }

    public static List<String> FindHeaderImageUrls(IForm form) {
        List<String> headers = new ArrayList<>();
        List<String> images = new ArrayList<>();
        // Each of these form parameters may appear more than once, and every value is scanned.
        headers.addAll(ParamUtils.GetValues(form, "reportTitle"));
        headers.addAll(ParamUtils.GetValues(form, "reportHeader"));
        headers.addAll(ParamUtils.GetValues(form, "reportFooter"));

        for (String header : headers) {
            for (String url : ImageUtils.getImagePaths(header))
                images.add(ImageUtils.StripHeaderPosition(url));
        }

        return images;
    }
}
