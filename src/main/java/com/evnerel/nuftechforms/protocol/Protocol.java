/*
 * Collects, as constants, the string keys and values used in form, page, section and field
 * parameter maps, plus lists that group field type values. There are no methods and no state
 * beyond these constants, so nothing depends on call order. Many constants share one string across
 * contexts, for example "type" as a section, page and field key. An equals test alone cannot tell
 * such constants apart, so the caller must already know which map it is reading. Every match on
 * these strings is case-sensitive.
 */
package com.evnerel.nuftechforms.protocol;

import java.util.ArrayList;
import java.util.List;

public class Protocol {

    /**
     * Has the same value as PARAM_SECTION_VALUE_TYPE_NORMAL, so a type that fell back to this
     * default compares equal to either constant.
     */
    public static final String PARAM_SECTION_DEFAULT_TYPE = "normal";

    /**
     * The section, page and field type keys (this one, PARAM_PAGE_KEY_TYPE and
     * PARAM_FIELD_KEY_TYPE) are all "type", so a lookup under any of them reads the same map
     * entry.
     */
    public static final String PARAM_SECTION_KEY_TYPE = "type";
    public static final String PARAM_SECTION_KEY_REPEATER_LIMIT = "repeaterLimit";
    public static final String PARAM_SECTION_KEY_REPEATER_ITEM_NAME = "itemName";
    public static final String PARAM_SECTION_KEY_REPEATER_ITEM_NAME_PLURAL = "itemNamePlural";
    public static final String PARAM_SECTION_KEY_REPORT_SHOW = "reportShow";
    public static final String PARAM_SECTION_KEY_REPORT_LINK = "reportLink";
    public static final String PARAM_SECTION_KEY_REPORT_COL_SPAN = "reportSpan";
    public static final String PARAM_SECTION_KEY_REPORT_ORDER = "reportOrder";
    public static final String PARAM_SECTION_VALUE_TYPE_NORMAL = "normal";
    public static final String PARAM_SECTION_VALUE_TYPE_REPEAT = "repeat";

    /**
     * A third section type alongside "normal" and "repeat". Because
     * "repeatItem".startsWith("repeat") is true, a prefix test would match both repeat types,
     * while equals keeps them apart.
     */
    public static final String PARAM_SECTION_VALUE_TYPE_REPEAT_ITEM = "repeatItem";
    public static final String PARAM_PAGE_KEY_TYPE = "type";
    public static final String PARAM_PAGE_KEY_REPORT_PAGE_BREAK = "reportPageBreak";
    public static final String PARAM_PAGE_VALUE_TYPE_CONFIRMATION = "confirmation";
    /**
     * Each field default on this line and the next four has the same string as a value constant:
     * "text" as PARAM_FIELD_VALUE_TYPE_TEXT, "line" as the line text type, "and" as the and
     * operator, "show" as the show visibility, and "true" as PARAM_VALUE_TRUE.
     */
    public static final String PARAM_FIELD_DEFAULT_TYPE = "text";
    public static final String PARAM_FIELD_DEFAULT_TEXT_TYPE = "line";
    public static final String PARAM_FIELD_DEFAULT_FLOW_BOOLEAN_OPERATOR = "and";
    public static final String PARAM_FIELD_DEFAULT_FLOW_MATCH_VISIBILITY = "show";
    public static final String PARAM_FIELD_DEFAULT_FLOW_VALUE = "true";
    public static final String PARAM_FIELD_KEY_USE_VALUE_FROM = "useValueFrom";
    public static final String PARAM_FIELD_KEY_PREFIX = "prefix";
    public static final String PARAM_FIELD_KEY_SUFFIX = "suffix";
    public static final String PARAM_FIELD_KEY_TYPE = "type";
    public static final String PARAM_FIELD_KEY_TEXT_TYPE = "textType";
    public static final String PARAM_FIELD_KEY_REPEATER_DISPLAY_FIELD = "repeaterDisplayItem";
    public static final String PARAM_FIELD_KEY_MINIMUM = "minimum";
    public static final String PARAM_FIELD_KEY_MAXIMUM = "maximum";
    public static final String PARAM_FIELD_KEY_DECIMALS = "decimals";
    public static final String PARAM_FIELD_KEY_NFC_METADATA = "nfcMetadata";
    public static final String PARAM_FIELD_KEY_FLOW_CONTROLLER = "flowController";
    public static final String PARAM_FIELD_KEY_FLOW_SLAVE = "flowSlave";
    public static final String PARAM_FIELD_KEY_FLOW_CHAIN = "flowChain";
    /**
     * The controller keys carry a "default" prefix and the plain keys below do not. So
     * "defaultFlowMatchVis" and "flowMatchVis" name two separate map entries, as do
     * "defaultFlowValue" and "flowValue".
     */
    public static final String PARAM_FIELD_KEY_FLOW_CONTROLLER_DEFAULT_FLOW_MATCH_VISIBILITY = "defaultFlowMatchVis";
    public static final String PARAM_FIELD_KEY_FLOW_MATCH_VISIBILITY = "flowMatchVis";
    public static final String PARAM_FIELD_KEY_FLOW_CONTROLLER_DEFAULT_FLOWVALUE = "defaultFlowValue";
    public static final String PARAM_FIELD_KEY_FLOW_VALUE = "flowValue";
    /**
     * The key string is "flowBool". The five operator value strings are declared further down, and
     * the default is "and".
     */
    public static final String PARAM_FIELD_KEY_FLOW_BOOLEAN_OPERATOR = "flowBool";
    public static final String PARAM_FIELD_KEY_FORM_TITLE = "formTitle";
    public static final String PARAM_FIELD_KEY_VALIDATION_REGEX = "validationRegex";
    public static final String PARAM_FIELD_KEY_DATASET = "dataset";
    public static final String PARAM_FIELD_KEY_FORMULA = "formula";
    public static final String PARAM_FIELD_KEY_IS_MANDATORY = "isMandatory";
    public static final String PARAM_FIELD_KEY_READONLY = "readonly";
    public static final String PARAM_FIELD_KEY_SHOW_LABEL= "showLabel";
    public static final String PARAM_FIELD_KEY_MAX_PHOTOS = "maxPhotos";
    public static final String PARAM_FIELD_KEY_PHOTO_TYPE = "photoType";
    /**
     * The field key "email" has the same string as PARAM_FIELD_VALUE_TEXT_TYPE_EMAIL and
     * PARAM_FORM_VALUE_TRANSPORT_TYPE_EMAIL. Its recipient values "to", "cc" and "bcc" are also
     * the form-level recipient keys starting at PARAM_FORM_KEY_EMAIL_RECIPIENT_TO.
     */
    public static final String PARAM_FIELD_KEY_EMAIL_RECIPIENT = "email";
    public static final String PARAM_FIELD_VALUE_EMAIL_RECIPIENT_TO = "to";
    public static final String PARAM_FIELD_VALUE_EMAIL_RECIPIENT_CC = "cc";
    public static final String PARAM_FIELD_VALUE_EMAIL_RECIPIENT_BCC = "bcc";
    public static final String PARAM_FIELD_KEY_REPORT_SHOW_LABEL= "reportShowLabel";
    public static final String PARAM_FIELD_KEY_MAX_PER_LINE = "maxPerLine";
    public static final String PARAM_FIELD_KEY_REPORT_NUM_PHOTOS_PER_LINE = "reportPhotosPerLine";
    public static final String PARAM_FIELD_VALUE_FORM_TITLE_MAIN = "main";
    public static final String PARAM_FIELD_VALUE_PHOTO_TYPE_CAMERA = "camera";
    public static final String PARAM_FIELD_VALUE_PHOTO_TYPE_PICKER = "picker";
    public static final String PARAM_FIELD_VALUE_FORM_TITLE_SUB = "sub";
    /**
     * "location" is also PARAM_FIELD_VALUE_TYPE_LOCATION, and "time" below is also
     * PARAM_FIELD_VALUE_TEXT_TYPE_TIME. Keep the context in mind when matching on them.
     */
    public static final String PARAM_FIELD_VALUE_NFC_METADATA_LOCATION = "location";

    /**
     * Together with the location value above and "time" below, the three NFC metadata values are
     * "location", "user" and "time".
     */
    public static final String PARAM_FIELD_VALUE_NFC_METADATA_USER = "user";
    public static final String PARAM_FIELD_VALUE_NFC_METADATA_TIME = "time";
    public static final String PARAM_FIELD_VALUE_FLOW_MATCH_VISIBILITY_SHOW = "show";
    public static final String PARAM_FIELD_VALUE_FLOW_MATCH_VISIBILITY_HIDE = "hide";
    public static final String PARAM_FIELD_VALUE_FLOW_BOOLEAN_OPERATOR_AND = "and";

    public static final String PARAM_FIELD_VALUE_FLOW_BOOLEAN_OPERATOR_OR = "or";
    /**
     * "nand" and "nor" differ from "and" and "or" only by a leading n. A contains or endsWith test
     * would therefore wrongly match them, for example "nand".contains("and") is true, so only
     * equals keeps the five operators distinct.
     */
    public static final String PARAM_FIELD_VALUE_FLOW_BOOLEAN_OPERATOR_NAND = "nand";
    public static final String PARAM_FIELD_VALUE_FLOW_BOOLEAN_OPERATOR_NOR = "nor";
    public static final String PARAM_FIELD_VALUE_FLOW_BOOLEAN_OPERATOR_XOR = "xor";
    // Numeric types
    public static final String PARAM_FIELD_VALUE_TYPE_SLIDER = "slider";
    public static final String PARAM_FIELD_VALUE_TYPE_RATING = "rating";
    // Toggle types
    public static final String PARAM_FIELD_VALUE_TYPE_SWITCH = "switch";
    public static final String PARAM_FIELD_VALUE_TYPE_CHECKBOX = "checkbox";
    public static final String PARAM_FIELD_VALUE_TYPE_SEGMENT = "segment";
    public static final String PARAM_FIELD_VALUE_TYPE_TEXT = "text";
    /**
     * The text type values run from "line" down to "capSentences" and are distinct from the field
     * type values around them. Two of them, "email" and "time", also appear as other constants.
     */
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_LINE = "line";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_EMAIL = "email";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_NAME = "name";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_AREA = "area";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_PHONE = "phone";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_ADDRESS = "address";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_POSTCODE = "postcode";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_CURRENT_USER = "currentUser";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_CURRENT_USER_PROMPT = "currentUserPrompt";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_TIME = "time";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_DATE = "date";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_DURATION = "duration";
    // Numeric types
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_NUMBER = "number";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_INTEGER = "integer";
    // Text variation types
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_ALL_CAPS = "capChars";

    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_WORD_CAPS = "capWords";
    public static final String PARAM_FIELD_VALUE_TEXT_TYPE_SENTENCE_CAPS = "capSentences";
    /**
     * This is a one-character string. When passed to String.split it is read as a regular
     * expression, and ';' has no special meaning there, so it splits on the literal character.
     * Example: "a;b;" split on it gives "a" and "b", because split drops trailing empty strings.
     */
    public static final String PARAM_FIELD_VALUE_SEPERATOR = ";";

    public static final String PARAM_FIELD_VALUE_TYPE_IMAGE = "image";
    public static final String PARAM_FIELD_VALUE_TYPE_PHOTO_LEGACY = "photoUrl";
    public static final String PARAM_FIELD_VALUE_TYPE_PHOTO = "photo";
    public static final String PARAM_FIELD_VALUE_TYPE_SIGNATURE = "signature";
    public static final String PARAM_FIELD_VALUE_TYPE_LOCATION = "location";
    public static final String PARAM_FIELD_VALUE_TYPE_SPINNER = "spinner";
    public static final String PARAM_FIELD_VALUE_TYPE_COLOURBUTTON = "colourButton";

    public final static String PARAM_FIELD_VALUE_TEXT_TYPE_PROMPT = "prompt";
    public final static String PARAM_FIELD_VALUE_TEXT_TYPE_LONG_PROMPT = "longPrompt";
    public final static String PARAM_FIELD_VALUE_TEXT_TYPE_NOFRILLS_DEPRECATED = "nofrills";
    public final static String PARAM_FIELD_VALUE_TEXT_TYPE_PLAIN = "plain";

    public static final String PARAM_FORM_KEY_EMAIL_RECIPIENT_TO = "to";
    public static final String PARAM_FORM_KEY_EMAIL_RECIPIENT_CC = "cc";
    public static final String PARAM_FORM_KEY_EMAIL_RECIPIENT_BCC = "bcc";
    public static final String PARAM_FORM_KEY_EMAIL_SEND_TO_USER = "emailUser";
    public static final String PARAM_FORM_VALUE_TRANSPORT_TYPE_LOCAL = "local";
    public static final String PARAM_FORM_VALUE_TRANSPORT_TYPE_EMAIL = "email";
    public static final String PARAM_FORM_VALUE_TRANSPORT_TYPE_NONE = "none";
    public static final String PARAM_FORM_VALUE_ORIENTATION_PORTRAIT = "portrait";
    public static final String PARAM_FORM_VALUE_ORIENTATION_LANDSCAPE = "landscape";
    public static final String PARAM_FORM_KEY_REPORT_HEADER_STRING = "reportHeader";
    public static final String PARAM_FORM_KEY_REPORT_TITLE_STRING = "reportTitle";
    public static final String PARAM_FORM_KEY_REPORT_HEADER_SET = "reportHeaderSet";
    public static final String PARAM_FORM_KEY_REPORT_FOOTER_STRING = "reportFooter";
    public static final String PARAM_FORM_KEY_REPORT_TEMPLATE = "reportTemplate";
    public static final String PARAM_FORM_KEY_REPORT_ORIENTATION = "reportOrientation";
    /**
     * Like the ';' separator, "::" has no regex meaning, so String.split splits on the literal
     * pair. Example: "a::b" gives "a" and "b".
     */
    public static final String PARAM_FORM_KEY_REPORT_POSITION_SEPARATOR = "::";
    public static final String PARAM_FORM_KEY_BRANDING_COLOURS_BASE = "brandBase";
    public static final String PARAM_FORM_KEY_BRANDING_COLOURS_DARK = "brandDark";
    public static final String PARAM_FORM_KEY_BRANDING_COLOURS_LIGHT = "brandLight";
    public static final String PARAM_FORM_KEY_BRANDING_COLOURS_ACCENT = "brandAccent";
    public static final String PARAM_FORM_KEY_BRANDING_COLOURS_TEXT = "brandText";
    public static final String PARAM_FORM_KEY_BRANDING_COLOURS_LINE = "brandLine";
    public static final String PARAM_FORM_KEY_BRANDING_COLOURS_TEXTLIGHT = "brandTextLight";
    public static final String PARAM_FORM_KEY_BRANDING_COLOURS_BACKGROUND = "brandBackground";
    public static final String PARAM_FORM_KEY_OUTPUT = "output";
    public static final String PARAM_KEY_REPORT_DISPLAY = "reportDisplay";
    public static final String PARAM_KEY_BACKGROUND_COLOUR = "backgroundColour";
    public static final String PARAM_KEY_ITEM_COLOUR = "itemColour";
    public static final String PARAM_KEY_COLLECTION_ID = "collectionId";
    /**
     * The legacy key "visibilitySwitch" is a separate string from PARAM_KEY_VISIBILITY ("visible")
     * and from the hide keys further down.
     */
    public static final String LEGACY_PARAM_FIELD_KEY_VIS_SWITCH = "visibilitySwitch";

    public static final String PARAM_KEY_REPEATER_ITEM_ID = "repeaterItemId";
    public static final String PARAM_KEY_REPEATER_MANAGER_ID = "repeaterId";
    public static final String PARAM_KEY_COLLECTION_ITEM_ID = "collectionItemId";
    public static final String PARAM_KEY_EVENT_USER_ID = "eventUser";
    public static final String PARAM_KEY_UPDATED_BY = "updatedBy";
    public static final String PARAM_KEY_UPDATED_AT = "updatedAt";
    /**
     * PARAM_VALUE_OUTPUT_TYPE_PDF and PARAM_FORM_VALUE_OUTPUT_TYPE_PDF are both "pdf", so either
     * constant matches the same input.
     */
    public static final String PARAM_VALUE_OUTPUT_TYPE_PDF = "pdf";
    public static final String PARAM_FORM_VALUE_OUTPUT_TYPE_PDF = "pdf";
    public static final String PARAM_FORM_VALUE_OUTPUT_TYPE_PRINT = "print";
    public static final String PARAM_VALUE_REPORT_DISPLAY_TABLE = "table";
    public static final String PARAM_VALUE_REPORT_DISPLAY_FIXED = "fixed";
    public static final String PARAM_VALUE_REPORT_DISPLAY_FIXED_COL = "reportFixCol";
    public static final String PARAM_VALUE_HIDE_ON_OUTPUT_IF_EMPTY = "ifEmpty";

    /**
     * Param keys to show/hide a field
     */
    public static final String PARAM_KEY_VISIBILITY = "visible";
    public static final String PARAM_KEY_HIDE_ON_APP = "hideOnApp";
    public static final String PARAM_KEY_HIDE_ON_OUTPUT = "hideOnOutput";

    /**
     * Boolean params are the strings "true" and "false". String.equals against these is
     * case-sensitive, whereas Boolean.parseBoolean ignores case, so the two tests differ for input
     * such as "TRUE".
     */
    public final static String PARAM_VALUE_TRUE = "true";
    public final static String PARAM_VALUE_FALSE = "false";
    public final static String PARAM_KEY_SHORT_NAME = "shortName";
    public final static String PARAM_KEY_FORM_USERS = "users";
    public final static String PARAM_USER_LEVEL = "userLevel";

    public static final String PARAM_KEY_EVENT_APP_VERSION = "eventAppVersion";
    public static final String PARAM_KEY_EVENT_DEVICE_ID = "eventDeviceId";
    public static final String PARAM_KEY_EVENT_DEVICE_MODEL = "eventDeviceModel";
    public static final String PARAM_KEY_EVENT_OS_VERSION = "eventOsVersion";
    public static final String PARAM_KEY_EVENT_USER_EMAIL = "eventUserEmail";
    public static final String PARAM_KEY_EVENT_AT = "eventAt";

    /**
     * These four suffixes are the only values in the class that begin with a capital letter. An
     * equals test against lower-case input such as "started" fails.
     */
    public static final String PARAM_KEY_EVENT_SUFFIX_STARTED = "Started";
    public static final String PARAM_KEY_EVENT_SUFFIX_UPDATED = "Updated";
    public static final String PARAM_KEY_EVENT_SUFFIX_SUBMITTED = "Submitted";
    public static final String PARAM_KEY_EVENT_SUFFIX_DISCARDED = "Discarded";


    /**
     * Each group list is built by double-brace initialisation: an anonymous ArrayList subclass
     * whose instance initialiser adds the entries. The final modifier fixes only the reference, so
     * the list itself can be changed by any code, and every reader sees that change. contains uses
     * String.equals, so "Photo" is not found here.
     */
    public static final List<String> PARAM_FIELD_VALUEGROUP_IMAGETYPES = new ArrayList<String>() {{
        add(PARAM_FIELD_VALUE_TYPE_IMAGE);
        add(PARAM_FIELD_VALUE_TYPE_PHOTO_LEGACY);
        add(PARAM_FIELD_VALUE_TYPE_PHOTO);
        add(PARAM_FIELD_VALUE_TYPE_SIGNATURE);
    }};
    /**
     * Holds only checkbox and switch. Segment, although declared with them under the toggle
     * heading, is left out.
     */
    public static final List<String> PARAM_FIELD_VALUEGROUP_BOOLEANTYPES = new ArrayList<String>() {{
        add(PARAM_FIELD_VALUE_TYPE_CHECKBOX);
        add(PARAM_FIELD_VALUE_TYPE_SWITCH);
    }};
    /**
     * Holds the slider and rating field types. The number and integer text types are not here;
     * they have their own list below.
     */
    public static final List<String> PARAM_FIELD_VALUEGROUP_NUMBERTYPES = new ArrayList<String>() {{
        add(PARAM_FIELD_VALUE_TYPE_SLIDER);
        add(PARAM_FIELD_VALUE_TYPE_RATING);
    }};
    /**
     * Contains "photo" and "image" but not the legacy "photoUrl". It also holds "text" and
     * "location", which are in no other group. It shares three entries with the image group:
     * signature, photo and image.
     */
    public static final List<String> PARAM_FIELD_VALUEGROUP_VALIDATABLE = new ArrayList<String>() {{
        add(PARAM_FIELD_VALUE_TYPE_TEXT);
        add(PARAM_FIELD_VALUE_TYPE_SIGNATURE);
        add(PARAM_FIELD_VALUE_TYPE_PHOTO);
        add(PARAM_FIELD_VALUE_TYPE_IMAGE);
        add(PARAM_FIELD_VALUE_TYPE_LOCATION);
    }};
    /**
     * Holds prompt and longPrompt only. The plain and nofrills text types are in no list.
     */
    public static final List<String> PARAM_FIELD_VALUEGROUP_PROMPTTYPES = new ArrayList<String>() {{
        add(PARAM_FIELD_VALUE_TEXT_TYPE_PROMPT);
        add(PARAM_FIELD_VALUE_TEXT_TYPE_LONG_PROMPT);
    }};
    /**
     * These are text type values, unlike the field type values in
     * PARAM_FIELD_VALUEGROUP_NUMBERTYPES, so the two lists share no entry.
     */
    public static final List<String> PARAM_FIELD_VALUEGROUP_TEXTTYPE_NUMBERS = new ArrayList<String>() {{
        add(PARAM_FIELD_VALUE_TEXT_TYPE_NUMBER);
        add(PARAM_FIELD_VALUE_TEXT_TYPE_INTEGER);
    }};
    /**
     * Both entries are text type values. Because contains needs an exact match,
     * "currentUserPrompt" is found, but a longer string or one with different case is not.
     */
    public static final List<String> PARAM_FIELD_VALUEGROUP_CURRENTUSERTYPES = new ArrayList<String>() {{
        add(PARAM_FIELD_VALUE_TEXT_TYPE_CURRENT_USER);
        add(PARAM_FIELD_VALUE_TEXT_TYPE_CURRENT_USER_PROMPT);
    }};
}
