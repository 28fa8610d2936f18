/*
 * Builds the maps behind list rows and the adapter settings that bind those maps to layouts.
 * createListViewItem stores the item with its name, slug, derived initials, a colour from
 * ColourUtil keyed on those initials, and a main and sub title. For sections, the titles come from
 * fields marked "repeaterDisplayItem". getListAdapterParams pairs MapKeys entries with view ids
 * for section or form rows.
 */
package com.evnerel.nuftechforms.util;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ListUtil {
    //--------------------------------------------------------------------------
    public static Map<String, Object> createListViewItem(IFormElement element) {
        // The element's own name and slug are used, and the element itself is stored as the row's
        // item.
        return createListViewItem(element, element.getName(), element.getSlug());
    }

    //--------------------------------------------------------------------------
    public static Map<String, Object> createListViewItem(Object item, String name, String slug) {
        String initials = getInitials(name);

        // The colour depends only on the initials, so rows with the same initials get the same
        // colour.
        String colour = ColourUtil.getColour(initials);
        Map<String, Object> mapItem = new HashMap<>();
        mapItem.put(MapKeys.ITEM, item);
        mapItem.put(MapKeys.NAME, name);
        mapItem.put(MapKeys.INITIALS, initials);
        mapItem.put(MapKeys.SLUG, slug);
        mapItem.put(MapKeys.COLOUR, colour);

        List<String> listTitle = new ArrayList<>();
        // Only sections get idents; any other item starts with an empty list and ends up as [name,
        // ""].
        if (item instanceof ISection)
            listTitle = getListIdents((ISection)item);

        // Make sure title has at least two entries so UI can parse correctly
        while (listTitle.size() < 2)
            listTitle.add("");

        // If title 1 is blank, set to name instead
        if (StringUtils.isBlank(listTitle.get(0)))
            listTitle.set(0, name);

        // e.g. a section whose display fields hold "", "B12" and "X" gives the titleList [name,
        // "B12", "X"], with main title name and sub title "B12".
        mapItem.put(MapKeys.TITLE_LIST, listTitle);
        mapItem.put(MapKeys.TITLE_MAIN, listTitle.get(0));
        mapItem.put(MapKeys.TITLE_SUB, listTitle.get(1));
        return mapItem;
    }

    //--------------------------------------------------------------------------
    private static List<String> getListIdents(ISection section) {
        List<String> listIdents = new ArrayList<>();
        for (IField field : section.getFields()) {
            // Values are taken in field order, and only fields whose param equals "true" count.
            if(ParamUtils.CheckParamsForValue(field.getParams(), "repeaterDisplayItem", "true"))
                listIdents.add(field.getValue());
        }
        return listIdents;
    }

    //--------------------------------------------------------------------------
    public static ListAdapterParams getListAdapterParams(String gcmType) {
        return getListAdapterParams(gcmType, false);
    }

    //--------------------------------------------------------------------------
    public static ListAdapterParams getListAdapterParams(String gcmType, Boolean moreDetail) {
        // Returns null for any type other than "section" or "form", compared case-insensitively.
        // "section" ignores moreDetail. For "form", moreDetail must not be null because it is
        // unboxed, and both form variants share one layout, with moreDetail only adding the two
        // title views.
        ListAdapterParams params = null;
        // Section specific
        if (gcmType.equalsIgnoreCase("section"))
            params = new ListAdapterParams(R.layout.listitem_section,
                    new String[] {MapKeys.TITLE_MAIN, MapKeys.TITLE_SUB},
                    new int[] {R.id.listitem_section_title_1, R.id.listitem_section_title_2});

        // Form specific
        if (gcmType.equalsIgnoreCase("form"))
            if (moreDetail)
                params = new ListAdapterParams(R.layout.listitem_formmetadata,
                        new String[] {MapKeys.NAME, MapKeys.INITIALS, MapKeys.TITLE_MAIN, MapKeys.TITLE_SUB, MapKeys.READY},
                        new int[] {R.id.listitem_form_name, R.id.listitem_form_initials, R.id.listitem_form_formTitleMain, R.id.listitem_form_formTitleSub, R.id.listitem_form_isready});
            else
                params = new ListAdapterParams(R.layout.listitem_formmetadata,
                        new String[] {MapKeys.NAME, MapKeys.INITIALS, MapKeys.READY},
                        new int[] {R.id.listitem_form_name, R.id.listitem_form_initials, R.id.listitem_form_isready});

        return params;
    }


    //--------------------------------------------------------------------------
    public static String getInitials(String text) {
        // Blank text gives "". Otherwise upper-case letters and digits are collected in order,
        // e.g. "Fire Safety Check 2" yields F, S, C, 2, which is cut to "FSC".
        if (StringUtils.isBlank(text))
            return "";

        text = text.trim();
        String initials = "";
        for (int i = 0; i < text.length(); i++) {
            char chr = text.charAt(i);
            if (Character.isUpperCase(chr) || Character.isDigit(chr)) {
                initials += chr;
            }
        }
        if (initials.length() > 3) {
            initials = initials.substring(0, 3);
        }
        // With no capitals or digits, the first character is upper-cased and used, so "hello
        // world" gives "H".
        if (StringUtils.isBlank(initials))
            initials += Character.toUpperCase(text.charAt(0));
        return initials;
    }

    //--------------------------------------------------------------------------
    public class MapKeys {
        /**
         * The slug is stored under "id". These keys are shared by createListViewItem's map and the
         * string arrays in getListAdapterParams.
         */
        public static final String SLUG = "id";
        public static final String ITEM = "item";
        public static final String NAME = "name";
        public static final String FILENAME = "filename";
        public static final String INITIALS = "initials";
        public static final String TITLE_LIST = "titleList";
        public static final String TITLE_MAIN = "titleMain";
        public static final String TITLE_SUB = "titleSub";
        public static final String COLOUR = "colour";
        public static final String READY = "ready";
    }
}
