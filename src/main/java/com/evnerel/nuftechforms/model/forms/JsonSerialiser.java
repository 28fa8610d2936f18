/*
 * Converts the form model to and from org.json objects, with one Parse and one Serialise method
 * for each level. A form holds pages, pages hold sections and sections hold fields, and each level
 * can carry a list of name/value parameters. Datasets of items sit beside the pages, under
 * resources. Parsing walks down the JSON, building model objects through their setters, and
 * serialising walks the model down writing the same keys. Required keys are read with get calls,
 * which throw JSONException when absent, and optional keys are first checked with has().
 */
package com.evnerel.nuftechforms.model.forms;

import com.evnerel.nuftechforms.model.forms.interfaces.IDataset;
import com.evnerel.nuftechforms.model.forms.interfaces.IDatasetItem;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormIndex;
import com.evnerel.nuftechforms.model.forms.interfaces.IMetadata;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.util.JsonUtils;
import com.evnerel.nuftechforms.util.ParamUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is a static method, so callers need no instance and no state is shared between
 * calls.
 */
public class JsonSerialiser {

    /**
     * Builds an index entry from id, name, status and updated, all four required. An id whose text
     * is null is rejected with IllegalArgumentException before anything is built. An updated text
     * of null falls back to the current time, so the entry always carries a date. Any other
     * updated text is parsed as ISO-8601 by Joda's DateTime string constructor.
     */
    public static IFormIndex ParseFormIndex(JSONObject jsonItem) throws IllegalArgumentException, JSONException {
        String formId = jsonItem.getString("id");
        String name = jsonItem.getString("name");
        String status = jsonItem.getString("status");
        String updated = jsonItem.getString("updated");

        if (formId.equals("null")) throw new IllegalArgumentException();

        FormIndex form = new FormIndex();
        form.setId(formId);
        form.setName(name);
        form.setStatus(status);

        if (!updated.equals("null")) {
            DateTime updatedDateValue = new DateTime(updated);
            form.setUpdated(updatedDateValue);
        } else {
            form.setUpdated(new DateTime(new Date()));
        }

        return form;
    }

    /**
     * Reads every metadata key as required. Unlike ParseForm there is no fallback for a null date,
     * so started and updated must hold ISO-8601 text, or Joda's DateTime constructor throws
     * IllegalArgumentException.
     */
    public static IMetadata ParseMetadata(JSONObject jsonObject) throws JSONException {
        IMetadata metadata = new Metadata();

        metadata.setId(jsonObject.getString("id"));
        metadata.setName(jsonObject.getString("name"));
        metadata.setFilename(jsonObject.getString("filename"));
        metadata.setDateStarted(new DateTime(jsonObject.getString("started")));
        metadata.setDateUpdated(new DateTime(jsonObject.getString("updated")));
        metadata.setIdentMain(jsonObject.getString("identMain"));
        metadata.setIdentSub(jsonObject.getString("identSub"));
        metadata.setStatus(jsonObject.getString("status"));

        return metadata;
    }

    /**
     * Writes the same eight keys ParseMetadata reads. Both dates must be non-null; each is
     * converted to the ISO chronology and printed as ISO-8601 text, which is the form
     * ParseMetadata reads back.
     */
    public static JSONObject SerialiseMetadata(IMetadata metadata) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", metadata.getId());
        jsonObject.put("name", metadata.getName());
        jsonObject.put("filename", metadata.getFilename());
        jsonObject.put("started", metadata.getDateStarted().toDateTimeISO().toString());
        jsonObject.put("updated", metadata.getDateUpdated().toDateTimeISO().toString());
        jsonObject.put("identMain", metadata.getIdentMain());
        jsonObject.put("identSub", metadata.getIdentSub());
        jsonObject.put("status", metadata.getStatus());

        return jsonObject;
    }

    /**
     * Builds a full form. The id and updated checks match ParseFormIndex, but the values go into
     * the form's metadata. resources and body are read as strings holding JSON text and parsed
     * separately with JsonUtils.fromString. Inside them dataset and params are optional, while
     * pages is required.
     */
    public static IForm ParseForm(JSONObject jsonObject) throws JSONException {

        String formId = jsonObject.getString("id");
        String name = jsonObject.getString("name");
        String status = jsonObject.getString("status");
        String updated = jsonObject.getString("updated");

        if (formId.equals("null")) throw new IllegalArgumentException();

        Form form = new Form(formId);
        form.getMetadata().setName(name);
        form.getMetadata().setStatus(status);

        if (!updated.equals("null")) {
            DateTime updatedDateValue = new DateTime(updated);
            form.getMetadata().setDateUpdated(updatedDateValue);
        } else {
            form.getMetadata().setDateUpdated(new DateTime(new Date()));
        }

        // RESOURCES
        JSONObject nestedJson = JsonUtils.fromString(jsonObject.getString("resources"));
        if (nestedJson.has("dataset")) {
            JSONArray datasetArray = nestedJson.getJSONArray("dataset");
            List<IDataset> datasets = ParseDatasets(datasetArray);
            form.setDatasets(datasets);
        }

        // BODY
        nestedJson = JsonUtils.fromString(jsonObject.getString("body"));
        if (nestedJson.has("params")) {
            JSONArray paramsArray = nestedJson.getJSONArray("params");
            List<IParameter> parameters = ParseParameters(paramsArray);
            form.setParams(parameters);
        }
        // Pages keep the order of the JSON array, and each page in turn parses its sections and
        // fields.
        JSONArray pagesArray = nestedJson.getJSONArray("pages");
        List<IPage> pages = new ArrayList<IPage>();
        for (int i = 0; i < pagesArray.length(); i++) {
            IPage page = ParsePage(pagesArray.getJSONObject(i));
            pages.add(page);
        }
        form.setPages(pages);

        return form;
    }

    /**
     * Writes id, name, status and updated at the top level, with params and pages nested in body.
     * body is stored as JSON text through toString, while resources is put as a nested JSONObject.
     * The updated date must be non-null. getPages and getDatasets must not return null because
     * both are iterated, but getParams may be null because SerialiseParameters turns null into an
     * empty array.
     */
    public static JSONObject SerialiseForm(IForm form) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", form.getId());
        jsonObject.put("name", form.getName());
        jsonObject.put("status", form.getMetadata().getStatus());
        jsonObject.put("updated", "" + form.getMetadata().getDateUpdated().toDateTimeISO().toString());

        JSONObject body = new JSONObject();
        body.put("params", SerialiseParameters(form.getParams()));
        body.put("pages", SerialisePages(form.getPages()));
        jsonObject.put("body", body.toString());

        JSONObject resources = new JSONObject();
        resources.put("dataset", SerialiseDatasets(form.getDatasets()));
        jsonObject.put("resources", resources);

        return jsonObject;
    }

    /**
     * Parses one page. name and slug are required, params is optional, and sections is required;
     * sections are parsed in array order through ParseSection.
     */
    public static IPage ParsePage(JSONObject jsonObject) throws JSONException {
        String name = jsonObject.getString("name");
        String slug = jsonObject.getString("slug");

        IPage page = new Page();
        page.setName(name);
        page.setSlug(slug);

        if (jsonObject.has("params")) {
            List<IParameter> parameters = ParseParameters(jsonObject.getJSONArray("params"));
            page.setParams(parameters);
        }

        JSONArray sectionsArray = jsonObject.getJSONArray("sections");
        List<ISection> sections = new ArrayList<ISection>();
        for (int i = 0; i < sectionsArray.length(); i++) {
            ISection section = ParseSection(sectionsArray.getJSONObject(i));
            sections.add(section);
        }
        page.setSections(sections);

        return page;
    }

    /**
     * Keeps list order; a null list throws NullPointerException in the for-each loop.
     */
    public static JSONArray SerialisePages(List<IPage> pages) throws JSONException {
        JSONArray pagesArray = new JSONArray();

        for (IPage page : pages) {
            pagesArray.put(SerialisePage(page));
        }

        return pagesArray;
    }

    /**
     * Always writes params, as an empty array when the page has none, so a page parsed back from
     * this output gets an empty parameter list.
     */
    public static JSONObject SerialisePage(IPage page) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("slug", page.getSlug());
        jsonObject.put("name", page.getName());
        jsonObject.put("params", SerialiseParameters(page.getParams()));
        jsonObject.put("sections", SerialiseSections(page.getSections()));

        return jsonObject;
    }

    /**
     * Follows the ParsePage pattern one level down: name and slug required, params optional, and
     * fields required and parsed in order with ParseField.
     */
    public static ISection ParseSection(JSONObject jsonObject) throws JSONException {
        String name = jsonObject.getString("name");
        String slug = jsonObject.getString("slug");

        ISection section = new Section();
        section.setName(name);
        section.setSlug(slug);

        if (jsonObject.has("params")) {
            List<IParameter> parameters = ParseParameters(jsonObject.getJSONArray("params"));
            section.setParams(parameters);
        }

        JSONArray fieldsArray = jsonObject.getJSONArray("fields");
        List<IField> fields = new ArrayList<IField>();
        for (int i = 0; i < fieldsArray.length(); i++) {
            IField field = ParseField(fieldsArray.getJSONObject(i));
            fields.add(field);
        }
        section.setFields(fields);

        return section;
    }

    /**
     * Keeps list order; a null list throws NullPointerException, and an empty list gives an empty
     * array.
     */
    public static JSONArray SerialiseSections(List<ISection> sections) throws JSONException {
        JSONArray sectionsArray = new JSONArray();

        for (ISection section : sections) {
            sectionsArray.put(SerialiseSection(section));
        }

        return sectionsArray;
    }

    public static JSONObject SerialiseSection(ISection section) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("slug", section.getSlug());
        jsonObject.put("name", section.getName());
        jsonObject.put("params", SerialiseParameters(section.getParams()));
        jsonObject.put("fields", SerialiseFields(section.getFields()));

        return jsonObject;
    }

    /**
     * Parses a field, using defaults for the optional keys: an absent value becomes the empty
     * string and an absent visible becomes true. Visibility is settled in two steps: first the
     * visible key, then a visible parameter that can only switch the field off. For example,
     * visible true with params [{name visible, value false}] gives a hidden field. Visible false
     * with a parameter value of true stays hidden, because the parameter check never sets true.
     */
    public static IField ParseField(JSONObject jsonObject) throws JSONException {
        String name = jsonObject.getString("name");
        String slug = jsonObject.getString("slug");
        String value = "";
        if (jsonObject.has("value")) {
            value = jsonObject.getString("value");
        }

        // Held as a boxed Boolean to match IObservableVisibility; getBoolean also accepts the
        // strings true and false, not only JSON booleans.
        Boolean visible = true;
        if (jsonObject.has("visible")) {
            visible = jsonObject.getBoolean("visible");
        }

        IField field = new Field();
        field.setName(name);
        field.setSlug(slug);
        field.setValue(value);
        if (jsonObject.has("params")) {
            List<IParameter> parameters = ParseParameters(jsonObject.getJSONArray("params"));
            field.setParams(parameters);

            // A "visible" parameter with value "false" hides the field
            if (ParamUtils.HasValue(field, "visible", "false")) {
                visible = false;
                field.setVisible(visible);
            }
        }
        // Runs after the parameter check, so it stores the default or the visible key's value when
        // no hiding parameter was found.
        field.setVisible(visible);

        return field;
    }

    public static JSONArray SerialiseFields(List<IField> fields) throws JSONException {
        JSONArray fieldsArray = new JSONArray();

        for (IField field : fields) {
            fieldsArray.put(SerialiseField(field));
        }

        return fieldsArray;
    }

    /**
     * Writes the field's resolved visibility, so a field hidden only by its visible parameter is
     * written out with visible false as well.
     */
    public static JSONObject SerialiseField(IField field) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("slug", field.getSlug());
        jsonObject.put("name", field.getName());
        jsonObject.put("value", field.getValue());
        jsonObject.put("visible", field.getVisible());
        jsonObject.put("params", SerialiseParameters(field.getParams()));

        return jsonObject;
    }

    /**
     * Each entry needs both name and value. Entries keep array order, and entries with duplicate
     * names are all kept as separate parameters.
     */
    public static List<IParameter> ParseParameters(JSONArray parametersArray) throws JSONException {
        List<IParameter> parameters = new ArrayList<IParameter>();
        for (int i = 0; i < parametersArray.length(); i++) {
            JSONObject jsonObject = parametersArray.getJSONObject(i);
            String name = jsonObject.getString("name");
            String value = jsonObject.getString("value");
            parameters.add(new Parameter(name, value));
        }
        return parameters;
    }

    /**
     * The only serialiser here that accepts null, returning an empty array. Because of this, form,
     * page, section and field can all pass getParams straight in.
     */
    public static JSONArray SerialiseParameters(List<IParameter> parameters) throws JSONException {
        JSONArray arrayValues = new JSONArray();
        if (parameters != null) {
            for (IParameter parameter : parameters) {
                JSONObject paramValue = new JSONObject();
                paramValue.put("name", parameter.getName());
                paramValue.put("value", parameter.getValue());
                arrayValues.put(paramValue);
            }
        }

        return arrayValues;
    }

    /**
     * Parses each dataset in array order through ParseDataset and skips any null result.
     */
    public static List<IDataset> ParseDatasets(JSONArray datasetArray) throws JSONException {
        List<IDataset> dataSource = new ArrayList<IDataset>();

        for (int i = 0; i < datasetArray.length(); i++) {
            IDataset dataset = ParseDataset(datasetArray.getJSONObject(i));
            if (dataset != null)
                dataSource.add(dataset);
        }

        return dataSource;
    }

    /**
     * A null list throws NullPointerException in the for-each loop; an empty list gives an empty
     * array.
     */
    public static JSONArray SerialiseDatasets(List<IDataset> datasets) throws JSONException {
        JSONArray datasetsJson = new JSONArray();

        for (IDataset dataset : datasets) {
            datasetsJson.put(SerialiseDataset(dataset));
        }

        return datasetsJson;
    }

    /**
     * slug, name and data are all required, and the data entries are parsed by ParseDatasetItems.
     */
    @Nullable
    public static IDataset ParseDataset(JSONObject datasetObj) throws JSONException {
        String datasetSlug = datasetObj.getString("slug");
        String datasetName = datasetObj.getString("name");
        // Parse data list
        JSONArray dataArray = datasetObj.getJSONArray("data");
        // Set Data to dataset
        IDataset dataset = new Dataset();
        dataset.setName(datasetName);
        dataset.setSlug(datasetSlug);
        dataset.setData(JsonSerialiser.ParseDatasetItems(dataArray));

        return dataset;
    }

    /**
     * Writes slug, name and every item, in order, under data; getData must not return null.
     */
    public static JSONObject SerialiseDataset(IDataset dataset) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("slug", dataset.getSlug());
        json.put("name", dataset.getName());

        // Prepare and add data list
        JSONArray dataArray = new JSONArray();
        for (IDatasetItem datasetItem : dataset.getData()) {
            dataArray.put(SerialiseDatasetItem(datasetItem));
        }
        // Set Data to Object
        json.put("data", dataArray);

        return json;
    }

    /**
     * Returns an ArrayList because IDataset.setData takes one. Items keep array order, and a null
     * item is skipped.
     */
    public static ArrayList<IDatasetItem> ParseDatasetItems(JSONArray dataArray) throws JSONException {

        ArrayList<IDatasetItem> itemList = new ArrayList<IDatasetItem>();

        for (int i = 0; i < dataArray.length(); i++) {
            DatasetItem datasetItem = ParseDatasetItem(dataArray.getJSONObject(i));
            if (datasetItem != null)
                itemList.add(datasetItem);
        }

        return itemList;
    }

    /**
     * name and value are required. mathValue, order and default are set only when their keys
     * exist, so an absent key leaves whatever the DatasetItem constructor set; order is read with
     * getInt.
     */
    public static DatasetItem ParseDatasetItem(JSONObject dataObj) throws JSONException {
        String datasetItemName, datasetItemValue;

        DatasetItem datasetItem = new DatasetItem();
        datasetItemName = dataObj.getString("name");
        datasetItemValue = dataObj.getString("value");
        datasetItem.setName(datasetItemName);
        datasetItem.setValue(datasetItemValue);
        // Add optional parameters if they exist
        if (dataObj.has("mathValue")) {
            datasetItem.setMathValue(dataObj.getString("mathValue"));
        }
        if (dataObj.has("order")) {
            datasetItem.setOrder(dataObj.getInt("order"));
        }
        if (dataObj.has("default")) {
            datasetItem.setDefault(dataObj.getBoolean("default"));
        }

        return datasetItem;
    }

    /**
     * mathValue is written only when non-null, and default is always written. order is an Integer
     * passed to put(String, Object), and org.json removes the key when given null. So a null order
     * is left out, and ParseDatasetItem then skips it.
     */
    public static JSONObject SerialiseDatasetItem(IDatasetItem item) throws JSONException {
        JSONObject dataObj = new JSONObject();

        dataObj.put("name", item.getName());
        dataObj.put("value", item.getValue());

        if (item.getMathValue() != null) {
            dataObj.put("mathValue", item.getMathValue());
        }

        dataObj.put("order", item.getOrder());
        dataObj.put("default", item.isDefault());

        return dataObj;
    }
}
