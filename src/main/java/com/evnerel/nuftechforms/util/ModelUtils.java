/*
 * Helpers for form models: turning parameter lists into maps, testing them for keys and values,
 * and searching a form's pages, sections and fields by slug. Searches walk the form tree top down:
 * pages, then the sections of each page, then the fields of each section. Repeater sections are
 * treated specially, using RepeaterHelper and FormUtils. getSlugRoutes(slug) applies the per-form
 * search to every template form listed by LocalStorageController.
 */
package com.evnerel.nuftechforms.util;

import com.evnerel.nuftechforms.exceptions.CannotFindFileException;
import com.evnerel.nuftechforms.exceptions.ElementNotFoundException;
import com.evnerel.nuftechforms.managers.LocalStorageController;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModelUtils {

    /**
     * Parameters are put in list order, so when two share a name the later value wins. A null list
     * gives a new empty map.
     */
    public static HashMap<String, String> ConvertFormParamsToHashMap(List<IParameter> params){

        if (params == null){
            return new HashMap();
        }

        HashMap<String, String> map = new HashMap();

        if (params != null && params.size() >0){
            for(IParameter param: params ){
                map.put(param.getName(), param.getValue());
            }
        }

        return map;
    }



    /**
     * Keys match case-sensitively, but values match ignoring case. A key stored with a null value
     * makes equalsIgnoreCase throw, and the catch turns that into false.
     */
    public static Boolean CheckParamsForValue(Map<String,String> params, String key, String value){

        try {
            if (params != null) {
                if (CheckParamsForKey(params, key) && params.get(key).equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        catch (NullPointerException e){
            AndroidLogHelper.d("params", e.getMessage());
        }
        return false;
    }


    public static Boolean CheckParamsForKey(Map<String,String> params, String key){

        if (params == null){
            return false;
        }

        if (params.containsKey(key)){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Loads each form named in the template index and combines their routes. A template whose file
     * cannot be found is skipped after its stack trace is printed, so the result may cover only
     * some of the forms.
     */
    public static List<SlugRoute> getSlugRoutes(String slug) {

        List<SlugRoute> slugRoutes = new ArrayList<>();

        for (String template : LocalStorageController.get().getIndexStrings(LocalStorageController.getTemplateStatuses())) {

            try {
                slugRoutes.addAll(ModelUtils.getSlugRoutes(slug, LocalStorageController.get().getForm(template)));

            } catch (CannotFindFileException e) {
                e.printStackTrace();
            }
        }

        return slugRoutes;
    }

    /**
     * A null page list gives an empty result, and a page with null sections is skipped. Each
     * matching section, other than a repeater item, adds one route that records its form, page and
     * section.
     */
    public static List<SlugRoute> getSlugRoutes(String slug, IForm form) {

        List<SlugRoute> slugRoutes = new ArrayList<>();

        List<IPage> pages = form.getPages();
        if (pages == null) {
            return slugRoutes;
        }

        for (IPage page : pages) {

            List<ISection> sections = page.getSections();
            if (sections == null)
                continue;

            for (ISection section : sections) {

                if (hasSlug(slug, section) && !RepeaterHelper.isRepeaterItem(section)) {

                    slugRoutes.add(new SlugRoute(form, page, section));
                }
            }
        }

        return slugRoutes;
    }

    public static String getSlug(IField field) {
        return field.getSlug();
    }

    public static String getSlug(ISection section) {
        return section.getSlug();
    }

    private static Boolean hasSlug(String slug, IField field) {
        return slug.equalsIgnoreCase(getSlug(field));
    }

    /**
     * The slug must not be null, but a section without a slug simply fails to match.
     */
    private static Boolean hasSlug(String slug, ISection section) {
        return slug.equalsIgnoreCase(getSlug(section));
    }

    /**
     * Returns the first section in page order whose slug matches ignoring case. Unlike the route
     * search, this one includes repeater sections. No match throws ElementNotFoundException
     * instead of returning null.
     */
    public static ISection findSection(IForm form, String slug) throws ElementNotFoundException {
        List<IPage> pages = form.getPages();
        for(IPage p: pages) {
            List<ISection> sections = p.getSections();
            for (ISection sec : sections) {
                String secSlug = sec.getSlug();
                if (secSlug != null && secSlug.equalsIgnoreCase(slug)) {
                    return sec;
                }
            }
        }
        throw new ElementNotFoundException("Couldn't find field");
    }

    /**
     * Field slugs are compared case-sensitively. Fields inside repeater templates or items are not
     * searched, and no match returns null.
     */
    public static IField findField(IForm form, String slug) {
        List<IPage> pages = form.getPages();

        for(IPage p: pages) {
            List<ISection> sections = p.getSections();

            for (ISection s: sections) {
                if (FormUtils.isRepeaterTemplate(s) || FormUtils.isRepeaterItem(s))
                    continue;

                for (IField f: s.getFields()) {
                    if (slug.equals(f.getSlug()))
                        return f;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first match in tree order: a page, then its sections, then their fields.
     */
    public static IFormElement findElement(IForm form, String slug) {
        for (IPage p: form.getPages()) {
            if (slug.equals(p.getSlug()))
                return p;

            for (ISection s: p.getSections()) {
                if (slug.equals(s.getSlug()))
                    return s;

                // This check comes after the section slug test, so a repeater section itself can
                // still match while its fields cannot.
                if (FormUtils.isRepeaterTemplate(s) || FormUtils.isRepeaterItem(s))
                    continue;

                for (IField f: s.getFields()) {
                    if (slug.equals(f.getSlug()))
                        return f;
                }
            }
        }

        return null;
    }
}
