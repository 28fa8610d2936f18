/*
 * Evaluates spreadsheet-like formulas stored in form fields' "formula" parameter and writes the
 * results back into the form. The calculate* entry points gather the formula fields to recompute
 * and the elements whose slugs a formula may reference. calculateMaths maps each slug to its
 * values, turns each brace-delimited expression (a slug, a semicolon list, or MIN, MAX, COUNT,
 * COUNTIF or AVERAGE over one) into a number, substitutes those numbers into the formula and
 * evaluates it with a small arithmetic parser. Values are classed as plain numbers, H:MM
 * durations, "T"-prefixed times of day or dates; times and durations become minutes and dates
 * become whole days since the epoch, so they can be added. setFieldValue formats each result for
 * the target field's textType, saves it through the activity on the UI thread and refreshes the
 * slug map, so formula fields processed later in the same call see the new value.
 */
package com.evnerel.nuftechforms.util;

import android.text.TextUtils;

import com.evnerel.nuftechforms.activities.FormActivity;
import com.evnerel.nuftechforms.managers.RepeaterManager;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.model.network.FieldValueChangeEventArgs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members; the per-call state is the slug map that calculateMaths,
 * populateFieldMappingEntry and setFieldValue pass between them.
 */
public class FormMathUtils {

    /**
     * Reports whether the text is a valid int literal and discards the parsed value; null also
     * gives false, since Integer.parseInt throws NumberFormatException for it.
     */
    public static boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Accepts anything Double.parseDouble does, including "1e3", "NaN" and "Infinity";
     * calculateMaths tests this before durations, so "90" is read as a number, not as minutes.
     */
    public static boolean tryParseDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Catches every exception, not only NumberFormatException, so text with no colon, which makes
     * parseTimeOfDayIntoMinutes fail with an index error, also gives false.
     */
    public static boolean tryParseTimeOfDay(String value) {
        try {
            parseTimeOfDayIntoMinutes(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean tryParseDate(String value) {
        try {
            parseDate(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads "THH:MM" (one or two digits each, hour up to 23, minute up to 59) as minutes after
     * midnight, e.g. "T08:15" gives 8*60+15 = 495. The "T" is the prefix populateFieldMappingEntry
     * adds to time fields, which keeps times of day apart from durations of the same H:MM shape.
     */
    public static double parseTimeOfDayIntoMinutes(String timeOfDay) throws NumberFormatException {
        if (timeOfDay.charAt(0) != 'T') {
            throw new NumberFormatException();
        }

        String[] parts = timeOfDay.substring(1).split(":");

        // Parts after the second, as in "T1:2:3", are ignored; a missing minute part throws
        // ArrayIndexOutOfBoundsException.
        if (parts[0].length() > 2 || parts[1].length() > 2) {
            throw new NumberFormatException();
        }

        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);

        if (hour > 23 || minute > 59) {
            throw new NumberFormatException();
        }

        return (hour * 60) + minute;
    }

    /**
     * Converts a date in UiUtils' date format, read as UTC, into whole days since the Unix epoch;
     * e.g. a moment two days after the epoch is 172800000 ms, then 172800 s, then 2 days. The long
     * divisions truncate, so any time of day in the parsed value is dropped before the result is
     * returned as a double.
     */
    public static double parseDate(String date) throws NumberFormatException {
        SimpleDateFormat sdf = UiUtils.getDateFormat();
        // Using UTC keeps the day count free of the device's zone offset and matches the UTC
        // formatting in setFieldValue, so parsing a date and formatting its day number gives back
        // the same date.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date theDate;
        try {
            theDate = sdf.parse(date);
        } catch (ParseException e) {
            // The summing loop in calculateMaths catches only NumberFormatException, so the
            // checked ParseException is rethrown as one.
            throw new NumberFormatException();
        }
        long diffSeconds = theDate.getTime() / 1000;

        return diffSeconds / 60 / 60 / 24;
    }

    /**
     * Same catch-all pattern as tryParseTimeOfDay; a value without a colon fails with an index
     * error and gives false.
     */
    public static boolean tryParseDuration(String timeDuration) {
        try {
            parseDurationIntoMinutes(timeDuration);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads "H:MM" as total minutes, e.g. "1:30" gives 90 and "36:05" gives 2165; unlike a time of
     * day the hour has no upper bound, and a "T" prefix makes Integer.parseInt fail, which keeps
     * times of day out of this branch.
     */
    public static double parseDurationIntoMinutes(String timeDuration) throws NumberFormatException {
        String[] parts = timeDuration.split(":");

        if (parts[1].length() > 2) {
            throw new NumberFormatException();
        }

        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);

        if (minute > 59) {
            throw new NumberFormatException();
        }

        return (hour * 60) + minute;
    }

    /**
     * Expresses a duration in days of 1440 minutes so it can be added to a date total; "36:00"
     * gives 2160 / 1440 = 1.5.
     */
    public static double parseDurationIntoDays(String timeDuration) throws NumberFormatException {
        return parseDurationIntoMinutes(timeDuration) / 1440.0;
    }

    // formula units
    private enum FormulaType {
        /**
         * na means no value has been classed yet; the first value classed sets the type, and a
         * value of a conflicting type makes the result "!". The final type also chooses how the
         * resolved formula is evaluated.
         */
        na,
        numeric,
        timeofday,
        date
    }

    // support class
    private static class ValueDisplayMap {
        /**
         * This leaves displayValue null; only the entries counting repeater items use it.
         */
        public ValueDisplayMap(String value) {
            this.value = value;
        }

        public ValueDisplayMap(String value, String displayValue) {
            this.value = value;
            this.displayValue = displayValue;
        }

        /**
         * The text used in the maths: a dataset field's mapped value, a time field's text with a
         * "T" prefix, "0" for each repeater item, or otherwise the raw field value.
         */
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * The field's own text, which COUNTIF compares against; it is null for repeater-item
         * entries, so COUNTIF never counts those.
         */
        private String displayValue;

        public String getDisplayValue() {
            return displayValue;
        }
    }

    // calculate maths for specific fields the repeater UI is aware of
    public static void calculateRepeaterMaths(
            FormActivity activity,
            IForm form,
            RepeaterManager repeaterManager,
            String instanceUuid,
            IField field
    ) {
        // Only the fields of this one repeater instance are scanned, and repeaterManagers is
        // passed as null, so section elements add no entries here.
        List<IField> formulaFields = new ArrayList<>();
        List<IFormElement> allElements = new ArrayList<>();

        for (IField itemField : repeaterManager.getFieldsInRepeater(instanceUuid)) {
            if (ParamUtils.HasKey(itemField, "formula") && (formulaContainsSlug(
                    ParamUtils.GetValue(itemField, "formula"), field.getSlug()
            ))) {
                formulaFields.add(itemField);
            }

            // Putting the passed field in place of the stored one with the same slug makes the
            // maths read that slug's value from the object handed in.
            if (field.getSlug().equals(itemField.getSlug())) {
                allElements.add(field);
            } else {
                allElements.add(itemField);
            }
        }

        calculateMaths(activity, form, formulaFields, allElements, null);
    }

    // calculate maths for all formulas in the form and repeater items
    public static void calculateFormMaths(
            FormActivity activity,
            IForm form,
            Collection<RepeaterManager> repeaterManagers
    ) {
        // A null field means every formula field in the non-repeater sections is recalculated, not
        // only those that reference one slug.
        calculateFormMaths(activity, form, repeaterManagers, null);
    }

    // calculate maths for all fields in the form and repeater items that have
    // a formula containing the given field's slug
    public static void calculateFormMaths(
            FormActivity activity,
            IForm form,
            Collection<RepeaterManager> repeaterManagers,
            IField field
    ) {
        List<IField> formulaFields = new ArrayList<>();
        List<IFormElement> allElements = new ArrayList<>();

        for (IPage page : form.getPages()) {
            for (ISection section : page.getSections()) {
                // Repeater sections are added as elements themselves, so their slug maps to one
                // "0" entry per item and COUNT over a repeater's list id gives its item count;
                // their fields are reached through repeaterManagers below, and formulas inside
                // them are not collected by this method.
                if (FormUtils.isRepeaterTemplate(section) || FormUtils.isRepeaterItem(section)) {
                    allElements.add(section);
                } else {
                    for (IField itemField : section.getFields()) {
                        if (ParamUtils.HasKey(itemField, "formula") && (
                                field == null || formulaContainsSlug(
                                        ParamUtils.GetValue(itemField, "formula"), field.getSlug()
                                )
                        )) {
                            formulaFields.add(itemField);
                        }

                        if (field != null && field.getSlug().equals(itemField.getSlug())) {
                            allElements.add(field);
                        } else {
                            allElements.add(itemField);
                        }
                    }
                }
            }
        }

        // Repeater fields in every instance share slugs, so each instance's value is appended to
        // the same slug entry; the passed field replaces only the copy with the same slug and the
        // same collectionItemId, leaving other instances' values in place.
        for (RepeaterManager manager : repeaterManagers) {
            for (IField itemField : manager.getAllFields()) {
                if (field != null && field.getSlug().equals(itemField.getSlug()) && ParamUtils
                        .GetValue(field, "collectionItemId").equals(ParamUtils
                                        .GetValue(itemField, "collectionItemId")
                        )) {
                    allElements.add(field);
                } else {
                    allElements.add(itemField);
                }
            }
        }

        calculateMaths(activity, form, formulaFields, allElements, repeaterManagers);
    }

    /**
     * Lists the field slugs a formula references, e.g. "{MAX(b)}+{a;c}" gives b, a and c;
     * formulaContainsSlug uses this to decide which formulas depend on a changed field.
     * Expressions whose slug cannot be extracted are skipped.
     */
    public static List<String> getSlugsFromFormula(String formula) {
        List<String> slugs = new ArrayList<>();

        for (String operationDiv : getExpressionsFromFormula(formula)) {
            String slug = operationDiv;

            if (operationDiv.contains("(")) {
                slug = getSlugFromExpression(operationDiv);
            }

            if (StringUtils.isEmpty(slug)) {
                continue;
            }

            if (slug.contains(";")) {
                String[] values = slug.split(";");
                for (String value : values) {
                    if (!StringUtils.isEmpty(value)) {
                        slugs.add(value);
                    }
                }
            } else {
                slugs.add(slug);
            }
        }

        return slugs;
    }

    /**
     * Returns the text before the first "}" in each piece that follows a "{", e.g.
     * "{a}*{COUNT(b)}" gives a and COUNT(b). A non-empty piece ahead of the first "{" is returned
     * whole, since it has no "}" to split on, and calculateMaths finds no values for it and moves
     * on.
     */
    private static List<String> getExpressionsFromFormula(String formula) {
        List<String> exps = new ArrayList<>();
        String[] div1 = splitLeftBrace(formula);
        for (String s : div1) {
            if (!StringUtils.isEmpty(s)) {
                String[] div2 = splitRightBrace(s);
                exps.add(div2[0]);
            }
        }
        return exps;
    }

    private static String[] splitLeftBrace(String s) {
        return s.split("\\{");
    }

    private static String[] splitRightBrace(String s) {
        return s.split("\\}");
    }

    /**
     * Takes the text between the first "(" and the next ")" and, if it has a comma, only what
     * precedes the first comma; e.g. COUNTIF(status,"Done") gives status. Any failure, such as
     * "MAX(" with nothing after it, returns null.
     */
    private static String getSlugFromExpression(String expression) {
        try {
            if (!expression.contains("(")) {
                return expression;
            }

            String xDiv = expression.split("\\(")[1];
            String slug = xDiv.split("\\)")[0];
            if (slug.contains(",")) {
                return slug.split(",")[0];
            } else {
                return slug;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exact, case-sensitive match against the slugs from getSlugsFromFormula.
     */
    private static boolean formulaContainsSlug(String formula, String slug) {
        List<String> slugs = getSlugsFromFormula(formula);
        return slugs.contains(slug);
    }

    /**
     * Appends the element's values to the list already stored under its slug and does nothing when
     * no list exists, so callers must create the entry first, as calculateMaths and setFieldValue
     * do. A field adds one entry; a repeater section adds one "0" per item for each manager whose
     * list id equals its slug; other elements add nothing.
     */
    private static void populateFieldMappingEntry(
            Map<String, List<ValueDisplayMap>> slugFieldValues,
            IFormElement element,
            IForm form,
            Collection<RepeaterManager> repeaterManagers
    ) {
        List<ValueDisplayMap> slugFieldValuesDetails = slugFieldValues.get(element.getSlug());
        if (slugFieldValuesDetails != null) {
            if (element instanceof IField) {
                IField field = (IField) element;
                String displayValue = field.getValue();
                if (ParamUtils.HasKey(element, "dataset")) {
                    // Dataset fields use the value DatasetUtil maps for maths, while the display
                    // value stays the field's raw text for COUNTIF matching.
                    String value = DatasetUtil.getDatasetMathValue(form, field);
                    slugFieldValuesDetails.add(new ValueDisplayMap(value, displayValue));
                } else if (ParamUtils.HasValue(element, "textType", "time")) {
                    // The "T" prefix makes parseTimeOfDayIntoMinutes accept the text and the
                    // duration parser reject it, e.g. "08:15" is stored as "T08:15".
                    slugFieldValuesDetails.add(new ValueDisplayMap("T" + displayValue, displayValue));
                } else {
                    slugFieldValuesDetails.add(new ValueDisplayMap(displayValue, displayValue));
                }
            } else if (element instanceof ISection && repeaterManagers != null) {
                for (RepeaterManager repeaterManager : repeaterManagers) {
                    if (repeaterManager.getListId().equals(element.getSlug())) {
                        for (int i = 0; i < repeaterManager.getItemsCount(); i++) {
                            slugFieldValuesDetails.add(new ValueDisplayMap("0"));
                        }
                    }
                }
            }
        }
    }

    // calculatie maths for the given fields
    public static void calculateMaths(
            FormActivity activity,
            IForm form,
            List<IField> formulaFields,
            List<IFormElement> allElements,
            Collection<RepeaterManager> repeaterManagers
    ) {
        // prep a hash table with an entry for each field in our list
        Map<String, List<ValueDisplayMap>> slugFieldValues = new HashMap<>();
        // Elements sharing a slug, such as one field in several repeater items, all feed one list,
        // so a plain {slug} sums them and MIN, MAX, COUNT and AVERAGE run across all of them.
        for (IFormElement element : allElements) {
            String slug = element.getSlug();

            if (!slugFieldValues.containsKey(slug)) {
                slugFieldValues.put(slug, new ArrayList<ValueDisplayMap>());
            }
            populateFieldMappingEntry(slugFieldValues, element, form, repeaterManagers);
        }

        // setup
        FormulaType formulaType;
        String resolvedFormula;
        Map<String, Double> expValues;
        StringBuilder resolvedFormulaBuilder;

        // loop through fields; a field whose formula can't be resolved gets "!" and is skipped
        fields:
        for (IField field : formulaFields) {
            // reset
            formulaType = FormulaType.na;
            // formulaType and expValues are reset per formula field, but formulaType carries
            // across that field's expressions, so a time of day in one expression and plain
            // numbers in another give "!".
            String formula = ParamUtils.GetValue(field, "formula");
            expValues = new HashMap<>();

            // get expression fields; divided on left and right braces
            List<String> expressions = getExpressionsFromFormula(formula);
            for (String operationDiv : expressions) {
                // A repeated expression such as in {a}+{a} is evaluated once; the substitution
                // loop reuses its value for each occurrence.
                if (expValues.containsKey(operationDiv)) {
                    continue;
                }

                String slug = operationDiv;
                List<ValueDisplayMap> slugValues;

                // workup for complex formula
                if (operationDiv.contains("(")) {
                    slug = getSlugFromExpression(operationDiv);
                }
                // A semicolon list such as a;b copies the values of every listed slug into a new
                // list, skipping unknown slugs, so the shared lists in slugFieldValues stay
                // unchanged.
                if ((slug != null) && slug.contains(";")) {
                    slugValues = new ArrayList<>();

                    String[] values = slug.split(";");
                    for (String value : values) {
                        List<ValueDisplayMap> valueMaps = slugFieldValues.get(value);
                        if (valueMaps != null) {
                            slugValues.addAll(valueMaps);
                        }
                    }
                } else {
                    slugValues = slugFieldValues.get(slug);
                }

                // An unknown slug gets no expValues entry, and the substitution step below then
                // uses 0 for it.
                if (slugValues == null) {
                    continue;
                }

                if (operationDiv.equals("MIN(" + slug + ")") || operationDiv.equals(
                        "MAX(" + slug + ")"
                )) {
                    // MIN or MAX over no values has no answer, so the field gets "!".
                    if (slugValues.size() == 0) {
                        setFieldValue(
                                activity, field, "!", allElements, slugFieldValues, form,
                                repeaterManagers
                        );
                        continue fields;
                    } else {
                        boolean isMax = operationDiv.contains("MAX");
                        Double minMaxValue = null;
                        for (ValueDisplayMap slugValue : slugValues) {
                            // A null value counts as 0 and the first parsable value seeds
                            // minMaxValue, e.g. values 4, 9 and 2 give 9 for MAX and 2 for MIN.
                            // Any value that is not a plain number, including a time of day or a
                            // duration, makes the result "!".
                            String value = slugValue.getValue() == null ? "0" : slugValue.getValue();
                            if (tryParseDouble(value)) {
                                if (minMaxValue == null) {
                                    minMaxValue = Double.parseDouble(value);
                                }
                                minMaxValue = isMax
                                        ? Math.max(minMaxValue, Double.parseDouble(value))
                                        : Math.min(minMaxValue, Double.parseDouble(value));
                            } else {
                                setFieldValue(
                                        activity, field, "!", allElements, slugFieldValues, form,
                                        repeaterManagers
                                );
                                continue fields;
                            }
                        }

                        expValues.put(operationDiv, minMaxValue);
                        formulaType = FormulaType.numeric;
                    }
                } else if (operationDiv.equals("COUNT(" + slug + ")")) {
                    // Counts entries, not non-empty values, so empty fields count too; for a
                    // repeater list id this is the number of items.
                    expValues.put(operationDiv, (double) slugValues.size());
                    formulaType = FormulaType.numeric;
                } else if (operationDiv.startsWith("COUNTIF(" + slug + ",")) {
                    try {
                        String countIfMatch = operationDiv.split(",")[1].replace(")", "");
                        if (!countIfMatch.startsWith("\"") || !countIfMatch.endsWith("\"")) {
                            setFieldValue(
                                    activity, field, "!", allElements, slugFieldValues, form,
                                    repeaterManagers
                            );
                            continue fields;
                        }

                        countIfMatch = countIfMatch.replace("\"", "");
                        int matchCount = 0;
                        for (ValueDisplayMap mapper : slugValues) {
                            // Matching is exact and case-sensitive against each displayValue, e.g.
                            // values Done, done and Done give 2.
                            if (countIfMatch.equals(mapper.getDisplayValue())) {
                                matchCount++;
                            }
                        }
                        expValues.put(operationDiv, (double) matchCount);

                    } catch (Exception e) {
                        // ignore
                    }

                    // A COUNTIF that threw leaves no expValues entry and so counts as 0 in the
                    // substitution.
                    formulaType = FormulaType.numeric;
                } else {
                    // determine formula type
                    for (ValueDisplayMap slugValue : slugValues) {
                        if (tryParseDate(slugValue.getValue())) {
                            formulaType = FormulaType.date;
                            break;
                        }
                    }

                    // process fields with values
                    double total = 0;
                    for (ValueDisplayMap slugValue : slugValues) {
                        String slugText = slugValue.getValue();
                        // Empty or null values count as 0, which still sets the type to numeric if
                        // nothing else has.
                        if (TextUtils.isEmpty(slugValue.getValue())) {
                            slugText = "0";
                        }

                        // numeric
                        if (tryParseDouble(slugText) || tryParseDuration(slugText)) {
                            if ((FormulaType.na == formulaType) || (FormulaType.numeric
                                    == formulaType)) {
                                total = total + (
                                        tryParseDouble(slugText) ? Double.parseDouble(
                                                slugText
                                        ) : parseDurationIntoMinutes(slugText)
                                );
                                formulaType = FormulaType.numeric;
                            } else {
                                if (formulaType == FormulaType.date) {
                                    total = total + (
                                            tryParseDouble(slugText) ? Double.parseDouble(
                                                    slugText
                                            ) : parseDurationIntoDays(slugText)
                                    );
                                } else {
                                    setFieldValue(
                                            activity, field, "!", allElements, slugFieldValues, form,
                                            repeaterManagers
                                    );
                                    continue fields;
                                }
                            }
                        } else if (tryParseTimeOfDay(slugText)) {
                            // Times of day cannot be mixed with numbers or dates; they add as
                            // minutes after midnight, e.g. T08:00 and T01:30 total 570.
                            if ((FormulaType.na != formulaType) && (FormulaType.timeofday
                                    != formulaType)) {
                                // not suitable
                                setFieldValue(
                                        activity, field, "!", allElements, slugFieldValues, form,
                                        repeaterManagers
                                );
                                continue fields;
                            }

                            // time of day in minutes
                            try {
                                total = total + parseTimeOfDayIntoMinutes(slugText);
                            } catch (NumberFormatException ignored) {
                            }
                            formulaType = FormulaType.timeofday;
                        } else if (tryParseDate(slugText)) {
                            // A date value reaching here was already seen by the pre-scan, which
                            // set the type to date, and each date adds its day count.
                            if ((FormulaType.na != formulaType) && (FormulaType.date != formulaType)) {
                                // not suitable
                                setFieldValue(
                                        activity, field, "!", allElements, slugFieldValues, form,
                                        repeaterManagers
                                );
                                continue fields;
                            }

                            // get days
                            try {
                                total = total + parseDate(slugText);
                            } catch (NumberFormatException ignored) {
                            }
                            formulaType = FormulaType.date;
                        } else {
                            setFieldValue(
                                    activity, field, "!", allElements, slugFieldValues, form,
                                    repeaterManagers
                            );
                            continue fields;
                        }
                    }

                    // determine average if needed
                    if (!operationDiv.contains("(")) {
                        expValues.put(operationDiv, total);
                    } else if (operationDiv.equals("AVERAGE(" + slug + ")")) {
                        expValues.put(operationDiv, total / (double) slugValues.size());
                    } else {
                        setFieldValue(
                                activity, field, "!", allElements, slugFieldValues, form,
                                repeaterManagers
                        );
                        continue fields;
                    }
                }
            }

            // translate the field formula to its value form
            // e.g. "{prevRate}+{rate}/{holidays}*5"
            // e.g. "7+12/2*5"
            resolvedFormulaBuilder = new StringBuilder();
            // Rebuilds the formula with each {expression} replaced by its number and all text
            // outside braces copied unchanged, giving a plain arithmetic string for
            // resolveFormula.
            for (String s : splitLeftBrace(formula)) {
                if (!StringUtils.isEmpty(s) && s.contains("}")) {
                    // get between braces
                    String[] xDiv = splitRightBrace(s);
                    String exp = xDiv[0];

                    // get calculated value; else, assume zero
                    double value = 0;
                    // Expressions with no computed value, such as unknown slugs, become 0.
                    if (expValues.containsKey(exp)) {
                        value = expValues.get(exp);
                    }
                    // An answer beyond the double range, or AVERAGE over no values, has no
                    // number to write.
                    if (Double.isNaN(value) || Double.isInfinite(value)) {
                        setFieldValue(
                                activity, field, "!", allElements, slugFieldValues, form,
                                repeaterManagers
                        );
                        continue fields;
                    }
                    // toPlainString avoids exponent notation, which the parser cannot read; new
                    // BigDecimal(double) writes the exact binary value, so 7.0 becomes 7 and 0.1
                    // becomes a long decimal expansion. A negative value such as b = -5 in
                    // "{a}-{b}" gives "3--5", which the parser reads as 3 minus -5.
                    resolvedFormulaBuilder.append(new BigDecimal(value).toPlainString());

                    // append includes a part after closing brace
                    if (xDiv.length > 1) {
                        // Keeps the text after the closing brace, e.g. "*5" in "{holidays}*5".
                        resolvedFormulaBuilder.append(splitRightBrace(s)[1]);
                    }
                } else {
                    resolvedFormulaBuilder.append(s);
                }
            }
            resolvedFormula = resolvedFormulaBuilder.toString();

            // format and store the value
            try {
                // resolve the maths
                double value = 0.0;
                // A numeric type evaluates the arithmetic directly. A time-of-day result is only
                // allowed for a {x}-{y} formula; otherwise NaN makes formatNumber give "!". A date
                // formula of that shape gives an inclusive day count, while any other date
                // formula, e.g. {start}+7, gives a day number that setFieldValue can format as a
                // date. A type still na leaves 0.
                if (formulaType == FormulaType.numeric) {
                    value = resolveFormula(resolvedFormula).doubleValue();
                } else if (formulaType == FormulaType.timeofday) {
                    value = matchesDifferenceFormat(formula)
                            ? resolveTimeFormula(resolvedFormula)
                            : Double.NaN;
                } else if (formulaType == FormulaType.date) {
                    value = matchesDifferenceFormat(formula)
                            ? resolveDateFormula(resolvedFormula)
                            : resolveFormula(resolvedFormula).doubleValue();
                }

                // persist the thing
                setFieldValue(
                        activity, field, formatNumber(value), allElements, slugFieldValues, form,
                        repeaterManagers
                );
            } catch (RuntimeException x) {
                // Parser errors, division by zero and malformed numbers all surface as
                // RuntimeExceptions here and write "!".
                setFieldValue(
                        activity, field, "!", allElements, slugFieldValues, form, repeaterManagers
                );
            }
        }
    }

    // formula/type matching
    private static boolean matchesDifferenceFormat(String formula) {
        // True when the whole formula starts with "{", ends with "}" and contains "}-{", e.g.
        // "{end}-{start}".
        return Pattern.compile("^[{].*[}]-[{].*[}]$").matcher(formula).matches();
    }

    // format double as string
    private static String formatNumber(double value) {
        // Returns "!" for NaN or infinite results, such as a time-of-day formula that is not a
        // difference.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "!";
        }

        // Whole values print without a decimal part, e.g. 3.0 gives "3" while 2.5 gives "2.5";
        // values outside int range fail the comparison because the cast saturates, and print in
        // Double.toString form.
        int valueAsInt = (int) value;
        if (value == valueAsInt) {
            return String.valueOf(valueAsInt);
        }

        return String.valueOf(value);
    }

    // pad minutes for HH:mm
    public static String formatMinutes(int minutes) {
        // Pads to two digits, e.g. 5 gives "05" and 45 stays "45"; setFieldValue passes minutes %
        // 60.
        return (minutes < 10 ? "0" : "") + minutes;
    }

    // populate the field with the value
    private static void setFieldValue(
            FormActivity activity,
            IField field,
            String value,
            List<IFormElement> allElements,
            Map<String, List<ValueDisplayMap>> slugFieldValues,
            IForm form,
            Collection<RepeaterManager> repeaterManagers
    ) {
        try {
            // For duration fields the result is taken as minutes and written as H:MM, e.g. 135
            // gives 2:15, with fractions of a minute dropped by the int cast. A "!" input fails
            // Double.parseDouble and stays "!" through the catch below.
            if (ParamUtils.HasValue(field, "textType", "duration")) {
                double valueAsDouble = Double.parseDouble(value);
                int valueAsInt = (int) valueAsDouble;
                value = (valueAsInt / 60) + ":" + formatMinutes(valueAsInt % 60);
            } else if (ParamUtils.HasValue(field, "textType", "date")) {
                double valueAsDouble = Double.parseDouble(value);
                int valueAsInt = (int) valueAsDouble;

                Date d = new Date(TimeUnit.DAYS.toMillis(valueAsInt));
                SimpleDateFormat sdf = UiUtils.getDateFormat();
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    value = sdf.format(d);
                } catch (Exception e) {
                    throw new NumberFormatException();
                }
            }
        } catch (NumberFormatException ignored) {
            value = "!";
        }


        // runOnUiThread runs the save at once when already on the UI thread and queues it
        // otherwise.
        FieldValueChangeEventArgs args = new FieldValueChangeEventArgs(field, value);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.saveFieldState(args, true);
            }
        });


        // reload the value from the form
        String fieldSlug = field.getSlug();
        if (slugFieldValues.containsKey(fieldSlug)) {
            slugFieldValues.remove(fieldSlug);
            slugFieldValues.put(fieldSlug, new ArrayList<ValueDisplayMap>());
            for (IFormElement element : allElements) {
                if (element.getSlug().equals(fieldSlug)) {
                    populateFieldMappingEntry(slugFieldValues, element, form, repeaterManagers);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Maths resolution using expression format
    /////////////////////////////////////////////////////////////////////////////////////

    // convert a 'XX-XX' formula into the difference between the times
    private static double resolveTimeFormula(String formula) {
        // Expects the resolved form "X-Y" of two minute totals and returns X minus Y, adding 1440
        // minutes when negative so the span may cross midnight: end 06:00 (360) minus start 22:00
        // (1320) is -960, which becomes 480.
        String[] times = formula.split("-");
        int timeone = (int) Double.parseDouble(times[0]);
        int timetwo = (int) Double.parseDouble(times[1]);
        int result = timeone - timetwo;

        if (result < 0) {
            result = result + 1440;
        }

        return result;
    }

    // convert a 'XX-XX' formula (where either can be negative) into the difference between the days
    private static double resolveDateFormula(String formula) {
        // Returns the absolute day difference plus one, so both end days are counted: day numbers
        // 19000 and 18990 give 10, then 11.
        double result = resolveFormula(formula).doubleValue();
        if (result < 0) {
            result = result * -1;
        }
        result = result + 1;
        return result;
    }

    /**
     * Recursive-descent evaluator: + and - bind loosest, then * and /, then unary signs, with ^
     * tightest over parentheses, numbers and functions. E.g. "7+12/2*5": 12/2 = 6.0000000, times 5
     * = 30.0000000, plus 7 gives 37.0000000. Any syntax error throws RuntimeException.
     */
    private static BigDecimal resolveFormula(final String strInput) {
        return new Object() {
            // pos indexes the current character and ch holds it, or -1 past the end; parse calls
            // nextChar once first so ch holds the first character.
            int pos = -1, ch;

            void nextChar() {
                ch = (++pos < strInput.length()) ? (int) strInput.charAt(pos) : -1;
            }

            // Skips spaces before testing, so spaces are allowed around operators and parentheses;
            // the character is consumed only when it matches.
            boolean eat(int charToEat) {
                while (ch == ' ') {
                    nextChar();
                }
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            BigDecimal parse() {
                nextChar();
                BigDecimal x = parseExpression();
                // Leftover input, e.g. the "E" in "1E5" or the ")" in "1)", is an error rather
                // than being ignored.
                if (pos < strInput.length()) {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }
                return x;
            }

            BigDecimal parseExpression() {
                BigDecimal bd = parseTerm();

                while (true) {
                    if (eat('+')) {
                        bd = bd.add(parseTerm());
                    } else if (eat('-')) {
                        bd = bd.subtract(parseTerm());
                    } else {
                        return bd;
                    }
                }
            }

            BigDecimal parseTerm() {
                BigDecimal bd = parseFactor();

                while (true) {
                    if (eat('*')) {
                        bd = bd.multiply(parseFactor());
                    } else if (eat('/')) {
                        // Quotients keep 7 decimal places, rounded half up, e.g. 2/3 gives
                        // 0.6666667; a zero divisor throws ArithmeticException.
                        bd = bd.divide(
                                parseFactor(),
                                7, RoundingMode.HALF_UP
                        );
                    } else {
                        return bd;
                    }
                }
            }

            BigDecimal parseFactor() {
                // Signs recurse, so "--3" is 3, and "-2^2" is -4 because ^ is applied to the
                // factor before the sign.
                if (eat('+')) {
                    return parseFactor();
                } // unary plus

                if (eat('-')) {
                    return parseFactor().negate();
                } // unary minus

                BigDecimal bd;

                int startPos = this.pos;
                if (eat('(')) {
                    bd = parseExpression();
                    eat(')');
                } else if ((ch >= '0' && ch <= '9') || ch == '.') { // numbers
                    // Digits and dots are collected together and handed to BigDecimal, so "1.2.3"
                    // throws NumberFormatException and numbers cannot be written in exponent form.
                    while ((ch >= '0' && ch <= '9') || ch == '.') {
                        nextChar();
                    }
                    bd = new BigDecimal(strInput.substring(startPos, this.pos));
                } else if (ch >= 'a' && ch <= 'z') {
                    while (ch >= 'a' && ch <= 'z') {
                        nextChar();
                    }
                    String func = strInput.substring(startPos, this.pos);
                    BigDecimal arg = parseFactor();
                    if (func.equals("sqrt")) {
                        bd = BigDecimal.valueOf(Math.sqrt(arg.doubleValue()));
                    } else {
                        throw new RuntimeException("Unknown function: " + func);
                    }
                } else {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }

                if (eat('^')) {
                    // The exponent is the next factor truncated to int and applies right to left,
                    // so 2^3^2 is 2^9 = 512; a negative exponent throws ArithmeticException.
                    bd = bd.pow(parseFactor().intValue());
                }

                return bd;
            }

        }.parse();
    }
}
