/*
 * Reads and edits the name/value parameters attached to form elements, with converters for
 * booleans, dates and numbers. Most lookups turn the parameter list into a HashMap and query that.
 * Because of this, key checks are case-sensitive, and a later parameter overrides an earlier one
 * with the same name. The edit methods change the element's list in place and then set it back on
 * the element. UpdateParam is built from RemoveParam followed by AddParam.
 */
package com.evnerel.nuftechforms.util;

import com.evnerel.nuftechforms.model.forms.interfaces.IHaveParams;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ParamUtils {

    public static Boolean HasKey(IHaveParams element, String key) {

        return CheckParamsForKey(element.getParams(), key);
    }

    /**
     * True when any of the keys is present. Every key is tested, with no early exit, and an empty
     * key list gives false.
     */
    public static Boolean HasKey(IHaveParams element, List<String> keys) {

        Boolean hasKey = false;
        for (String key : keys) {

            if (HasKey(element, key)) {
                hasKey = true;
            }
        }
        return hasKey;
    }

    public static Boolean HasValue(IHaveParams element, String key, String value) {

        return CheckParamsForValue(element.getParams(), key, value);
    }

    /**
     * True when the key holds any one of the values, compared ignoring case. An empty value list
     * gives false.
     */
    public static Boolean HasValue(IHaveParams element, String key, List<String> values) {

        Boolean hasValue = false;
        for (String value : values) {

            if (HasValue(element, key, value)) {
                hasValue = true;
            }
        }
        return hasValue;
    }

    public static HashMap<String, String> ConvertFormParamsToHashMap(List<? extends IParameter> params) {

        if (params == null) {
            return new HashMap<>();
        }

        HashMap<String, String> map = new HashMap<>();

        if (params != null && params.size() > 0) {
            for (IParameter param : params) {
                map.put(param.getName(), param.getValue());
            }
        }

        return map;
    }

    public static Boolean CheckParamsForValue(List<? extends IParameter> elements, String key, String value) {

        if (elements == null)
            return false;

        return CheckParamsForValue(ConvertFormParamsToHashMap(elements), key, value);
    }

    /**
     * A key that is present with a null value makes equalsIgnoreCase throw, unlike the ModelUtils
     * version, which catches that case.
     */
    public static Boolean CheckParamsForValue(Map<String,String> params, String key, String value){

        if (params != null) {
            if (CheckParamsForKey(params, key)) {
                return params.get(key).equalsIgnoreCase(value);
            }
        }
        return false;
    }

    public static Boolean CheckParamsForKey(List<? extends IParameter> elements, String key) {

        if (elements == null)
            return false;

        return CheckParamsForKey(ConvertFormParamsToHashMap(elements), key);
    }

    public static Boolean CheckParamsForKey(Map<String,String> params, String key){

        if (params == null)
            return false;

        if (params.containsKey(key))
            return true;
        else
            return false;
    }

    public static void AddParam(IHaveParams element, IParameter param) {

        element.setParams(AddParam(element.getParams(), param));
    }

    /**
     * A null list stays null, and the parameter is dropped.
     */
    public static List<IParameter> AddParam(List<IParameter> params, IParameter param) {

        if (params != null){
            params.add(param);
        }
        return params;
    }

    /**
     * String.split treats splitOnKey as a regular expression. Example: the values "a;b" and "c"
     * split on ";" give [a, b, c].
     */
    public static List<String> GetValues(IHaveParams element, String keyName, String splitOnKey) {

        List<String> values = GetValues(element.getParams(), keyName);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.contains(splitOnKey))
                result.addAll(Arrays.asList(value.split(splitOnKey)));
            else
                result.add(value);
        }
        return result;
    }

    public static List<String> GetValues(IHaveParams element, String keyName) {

        return GetValues(element.getParams(), keyName);
    }

    /**
     * Unlike GetValue, this scans the list directly. It keeps every parameter whose name matches
     * exactly, including duplicates, in list order.
     */
    public static List<String> GetValues(List<? extends IParameter> params, String keyName) {

        List<String> result = new ArrayList<>();

        for (IParameter param : params) {
            if (keyName.equals(param.getName())) {
                result.add(param.getValue());
            }
        }
        return result;
    }

    public static String GetValue(IHaveParams element, String key){

        return GetValue(element.getParams(), key);
    }

    /**
     * Blank or non-numeric values give -1, so -1 cannot be told apart from a stored "-1".
     * GetIntValueOrNull returns null for the same cases.
     */
    public static int GetIntValue(IHaveParams element, String key) {

        String value = GetValue(element, key);
        if (StringUtils.isNotBlank(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ignored) { }
        }
        return -1;
    }

    public static Integer GetIntValueOrNull(IHaveParams element, String key) {

        String value = GetValue(element, key);
        if (StringUtils.isNotBlank(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ignored) { }
        }
        return null;
    }

    /**
     * Uses the same -1 fallback as GetIntValue.
     */
    public static Long GetLongValue(IHaveParams element, String key) {

        String value = GetValue(element, key);
        Long result = -1L;
        if (StringUtils.isNotBlank(value)) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException ignored) { }
        }
        return result;
    }

    /**
     * A null or empty list gives "", the same result as a missing key.
     */
    public static String GetValue(List<? extends IParameter> elements, String key){

        if (elements == null || elements.size() == 0){
            return "";
        }

        return GetValue(ConvertFormParamsToHashMap(elements), key);
    }

    // Get a non-blank value by key, or an empty string
    public static String GetValue(Map<String,String> params, String key){

        if (params != null && params.size() >0){
            if (params.containsKey(key)){
                String value = params.get(key);
                if (StringUtils.isNotBlank(value)){
                    return value;
                }
            }
        }
        return "";
    }

    public static void UpdateParam(IHaveParams element, IParameter param) {

        element.setParams(UpdateParam(element.getParams(), param));
    }

    /**
     * The presence test is case-sensitive, but RemoveParam then drops every parameter whose name
     * matches ignoring case. The new parameter is appended at the end of the list.
     */
    public static List<IParameter> UpdateParam(List<IParameter> params, IParameter param){

        if (CheckParamsForKey(params, param.getName()))
            RemoveParam(params, param.getName());
        AddParam(params, param);
        return params;
    }

    public static void RemoveParam(IHaveParams element, String key) {

        element.setParams(RemoveParam(element.getParams(), key));
    }

    // Remove param with a specific name
    public static List<IParameter> RemoveParam(List<IParameter> params, String key){

        if (params != null) {

            Iterator<IParameter> iterator = params.iterator();
            while (iterator.hasNext()) {

                IParameter param = iterator.next();
                // Names are compared ignoring case, and all matches are removed. The iterator is
                // used so that removal does not break the loop.
                if (param != null && param.getName() != null && param.getName().equalsIgnoreCase(key)){
                    iterator.remove();
                }
            }
        }
        return params;
    }

    // region Convertors
    // Convert a "true" string to a boolean
    public static Boolean toBoolean(String bit){

        if (bit != null){
            return bit.equalsIgnoreCase("true");
        }
        else{
            return false;
        }
    }

    /**
     * A new formatter is built on every call, because SimpleDateFormat instances cannot be shared
     * safely between threads. The pattern has two spaces between the date and the time.
     */
    private static DateFormat getDateFormat() {

        return new SimpleDateFormat("yyyyMMdd  HH:mm:ss");
    }

    /**
     * Example: "20240131  09:05:00" parses. Text without the double space fails, and that gives
     * null.
     */
    public static Date toDate(String date) {

        try {
            return getDateFormat().parse(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String dateToString(Date date) {

        DateFormat formatter = getDateFormat();
        return formatter.format(date);
    }

    // Convert boolean to string
    public static String convertBooleanToString(Boolean bit){

        return bit.toString();
    }

    // Convert string to double
    public static double toDouble(String decimal){

        // Blank or unparsable text gives 0.0, so it cannot be told apart from a real zero.
        if (StringUtils.isBlank(decimal))
            return 0.0;

        double result = 0.0;
        try {
            result = Double.parseDouble(decimal);
        }
        catch(NumberFormatException ignored){ }
        return result;
    }
    // endregion



    public static void repairParams(List<? extends IParameter> params) {

        if (params == null)
            return;

        // Removes parameters whose name or value is blank. Stepping i back re-checks the element
        // that shifts into the freed slot. Example: [a=1, b="", c=""] removes b at index 1, then
        // c, which has moved to index 1.
        for (int i = 0; i < params.size(); i++) {
            IParameter param = params.get(i);
            if (StringUtils.isBlank(param.getName()) || StringUtils.isBlank(param.getValue())){
                params.remove(i);
                i--;
            }
        }
    }
}
