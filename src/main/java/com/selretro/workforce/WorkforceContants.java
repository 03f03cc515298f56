/*
 * Gathers shared constants: one domain string, five channel-name strings, integer notification and
 * job identifiers, and a long set of string keys under one package-style prefix. Nothing here
 * holds state or runs code; classes that implement or reference the interface read the fields
 * directly, so two pieces of code agree on a key or identifier only because both name the same
 * field here.
 */
package com.selretro.workforce;

/**
 * Fields in an interface are implicitly public, static and final, and these are compile-time
 * constants, so the compiler copies their values into each class that uses them; changing a value
 * here needs every user recompiled to take effect.
 */
public interface WorkforceContants {

    String DOMAIN = "jobsclient";
    /**
     * Each channel string is distinct, and the exact text is what gets compared, so editing one
     * changes which name any code using it passes on.
     */
    String JOB_CHANNEL = "Job Notification";
    String REQ_CHANNEL = "Requisition Notification";
    String FORM_CHANNEL = "Form Notification";
    String HISTORY_CHANNEL = "History Notification";
    String PROJECT_CHANNEL = "Project Notification";
    /**
     * The five notification numbers are 1, 4, 5, 6 and 7, all distinct; a new kind must avoid
     * these values or it would be indistinguishable from an existing one wherever these numbers
     * are compared.
     */
    int JOB_NOTIFICATION = 1;
    int REQ_NOTIFICATION = 4;
    int HISTORY_NOTIFICATION = 5;
    int PROJECT_NOTIFICATION = 6;
    int FORM_NOTIFICATION = 7;
    /**
     * These four job identifiers, 1001 to 1004, are distinct from each other and do not overlap
     * the notification numbers above.
     */
    int BACKGROUND_MESSAGING_JOB_ID = 1001;
    int DIRECT_MESSAGING_JOB_ID = 1002;
    int DIRECT_TIDY_JOB_ID = 1003;
    int DIRECT_BLE_JOB_ID = 1004;

    /**
     * Only the full string value is matched when a key is written and read back, so renaming a
     * constant is harmless while editing its string breaks agreement with any data or separately
     * compiled code still using the old text.
     */
    String EXTRA_JOB_ID = "com.selretro.workforce.intent.extra.JOB_DETAILS_ID";
    String EXTRA_HISTORY_ID = "com.selretro.workforce.intent.extra.HISTORY_ID";
    String EXTRA_FILE_LOCATION = "com.selretro.workforce.intent.extra.EXTRA_FILE_LOCATION";
    String EXTRA_WORK_ITEM_ID = "com.selretro.workforce.intent.extra.WORK_ITEM_ID";
    String EXTRA_SITE_ID = "com.selretro.workforce.intent.extra.SITE_DETAILS_ID";
    String EXTRA_SITE_POSTCODE = "com.selretro.workforce.intent.extra.SITE_POSTCODE";
    String EXTRA_REQ_ID = "com.selretro.workforce.intent.extra.REQ_ID";
    String EXTRA_REQ_ITEM_ID = "com.selretro.workforce.intent.extra.REQ_ITEM_ID";
    String EXTRA_VANSTOCK_ID = "com.selretro.workforce.intent.extra.VANSTOCK_ID";
    String EXTRA_VANSTOCK_ENTRY_ID = "com.selretro.workforce.intent.extra.VANSTOCK_ENTRY_ID";
    String EXTRA_VANSTOCK_QTY = "com.selretro.workforce.intent.extra.VANSTOCK_QTY";
    String EXTRA_VANSTOCK_SELECTED = "com.selretro.workforce.intent.extra.EXTRA_VANSTOCK_SELECTED";
    String EXTRA_VANSTOCK_CODE_ID = "com.selretro.workforce.intent.extra.VANSTOCK_CODE_ID";
    String EXTRA_DEL_ID = "com.selretro.workforce.intent.extra.DEL_ID";
    String EXTRA_DEL_ITEM_ID = "com.selretro.workforce.intent.extra.DEL_ITEM_ID";
    String EXTRA_JOB_REF = "com.selretro.workforce.intent.extra.JOB_REF";
    String EXTRA_JOB_SOR_ID = "com.selretro.workforce.intent.extra.JOB_SOR_ID";
    String EXTRA_PLANT_ITEM_ID = "com.selretro.workforce.intent.extra.PLANT_ITEM_ID";
    String EXTRA_JOB_PLANT = "com.selretro.workforce.intent.extra.JOB_PLANT";
/**
 * The explicit public static modifiers change nothing here: as an interface field it is still
 * implicitly final and behaves like its neighbours.
 */
public static String EXTRA_PHOTO_ID = "com.selretro.workforce.intent.extra.EXTRA_PHOTO_ID";
    /**
     * The key text ends in QUOTE_ID, which differs from the constant name; lookups go by the
     * string, not the name.
     */
    String EXTRA_EVALUATION_ID = "com.selretro.workforce.intent.extra.QUOTE_ID";
    String EXTRA_SIGNATURE_UUID = "com.selretro.workforce.intent.extra.EXTRA_SIGNATURE_UUID";
    String EXTRA_VANSTOCK_CODE = "com.selretro.workforce.intent.extra.VANSTOCK_CODE";
    String EXTRA_SOR_ID = "com.selretro.workforce.intent.extra.SOR_ID";
    String EXTRA_CREATE_PLANT = "com.selretro.workforce.intent.extra.CREATE_PLANT";
    String EXTRA_PLANT_BARCODE = "com.selretro.workforce.intent.extra.PLANT_BARCODE";
    String EXTRA_PRODUCT_CODE_ID = "com.selretro.workforce.intent.extra.PRODUCT_CODE_ID";
    String EXTRA_SHORT_CODE_ID = "com.selretro.workforce.intent.extra.EXTRA_SHORT_CODE_ID";
    String EXTRA_FORM_DETAIL_ID = "com.selretro.workforce.intent.extra.FORM_DETAIL_ID";
    String EXTRA_FORM_COMPONENT = "com.selretro.workforce.intent.extra.EXTRA_FORM_COMPONENT";
    String EXTRA_FORM_MANDATORY = "com.selretro.workforce.intent.extra.EXTRA_FORM_MANDATORY";
    String EXTRA_FORM_TYPE = "com.selretro.workforce.intent.extra.EXTRA_FORM_TYPE";
    String EXTRA_FORM_SPINNER_CODE = "com.selretro.workforce.intent.extra.FORM_SPINNER_CODE";
    String EXTRA_FORM_SPINNER_ID = "com.selretro.workforce.intent.extra.FORM_SPINNER_ID";
    String EXTRA_FORM_SPINNER_LIST = "com.selretro.workforce.intent.extra.FORM_SPINNER_LIST";
    /**
     * The UICONFIG group here and the DYNAMIC group below mirror each other with the same
     * suffixes, while the FORM spinner keys above follow the same pattern; the differing middle
     * segment keeps their strings apart when several are used together.
     */
    String EXTRA_UICONFIG_IS_CREATE = "com.selretro.workforce.intent.extra.EXTRA_UICONFIG_IS_CREATE";
    String EXTRA_UICONFIG_COMPONENT = "com.selretro.workforce.intent.extra.EXTRA_UICONFIG_COMPONENT";
    String EXTRA_UICONFIG_CONFIGURED_FIELD_VALUE = "com.selretro.workforce.intent.extra.EXTRA_UICONFIG_CONFIGURED_FIELD_VALUE";
    String EXTRA_UICONFIG_OVERRIDE_EDITABLE = "com.selretro.workforce.intent.extra.EXTRA_UICONFIG_OVERRIDE_EDITABLE";
    String EXTRA_UICONFIG_SPINNER_CODE = "com.selretro.workforce.intent.extra.UICONFIG_SPINNER_CODE";
    String EXTRA_UICONFIG_SPINNER_ID = "com.selretro.workforce.intent.extra.UICONFIG_SPINNER_ID";
    String EXTRA_UICONFIG_SPINNER_LIST = "com.selretro.workforce.intent.extra.UICONFIG_SPINNER_LIST";
    /**
     * Same suffixes as the UICONFIG keys, kept apart only by the DYNAMIC segment in each string.
     */
    String EXTRA_DYNAMIC_IS_CREATE = "com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_IS_CREATE";
    String EXTRA_DYNAMIC_COMPONENT = "com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_COMPONENT";
    String EXTRA_DYNAMIC_CONFIGURED_FIELD_VALUE = "com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_CONFIGURED_FIELD_VALUE";
    String EXTRA_DYNAMIC_OVERRIDE_EDITABLE = "com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_OVERRIDE_EDITABLE";
    String EXTRA_DYNAMIC_SPINNER_CODE = "com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_CODE";
    String EXTRA_DYNAMIC_SPINNER_ID = "com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_ID";
    String EXTRA_DYNAMIC_SPINNER_LIST = "com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_LIST";
    String EXTRA_LOCK_EDITABLE = "com.selretro.workforce.intent.extra.LOCK_EDITABLE";
    String EXTRA_SENT_FORM_ID = "com.selretro.workforce.intent.extra.SENT_FORM_ID";
    String EXTRA_TIMESHEET_ID = "com.selretro.workforce.intent.extra.TIMESHEET_ID";

    String EXTRA_JOB_COMPLETE = "com.selretro.workforce.intent.extra.EXTRA_JOB_COMPLETE";
    String EXTRA_CALLOUT_CREATE_ADDRESS_LIST = "com.selretro.workforce.intent.extra.EXTRA_CALLOUT_CREATE_ADDRESS_LIST";
    String EXTRA_REQ_STATUS_ID = "com.selretro.workforce.intent.extra.REQ_STATUS_ID";
    String EXTRA_CALLOUT_CREATE_NOTIFICATION_ID = "com.selretro.workforce.intent.extra.EXTRA_CALLOUT_CREATE_NOTIFICATION_ID";
    String EXTRA_BACK_LABEL = "com.selretro.workforce.intent.extra.BACK_LABEL";
    String EXTRA_FORM_CHOOSER_MASK = "com.selretro.workforce.intent.extra.FORM_CHOOSER_MASK";
    /**
     * Six lookup-field keys sharing one stem; COL1, COL2 and RETURN1 differ only in their last
     * segment, so a one-character edit merges two keys.
     */
    String EXTRA_FORM_LOOKUP_FIELD_ID = "com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_ID";
    String EXTRA_FORM_LOOKUP_FIELD_TABLE = "com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_TABLE";
    String EXTRA_FORM_LOOKUP_FIELD_COL1 = "com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_COL1";
    String EXTRA_FORM_LOOKUP_FIELD_COL2 = "com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_COL2";
    String EXTRA_FORM_LOOKUP_FIELD_CSV = "com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_CSV";
    String EXTRA_FORM_LOOKUP_FIELD_RETURN1 = "com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_RETURN1";
    String EXTRA_EVAL_APPROVAL = "com.selretro.workforce.intent.extra.EXTRA_EVAL_APPROVAL";
    String EXTRA_SUPPLIER_CODE_ID = "com.selretro.workforce.intent.extra.SUPPLIER_CODE_ID";
    /**
     * Some values carry an EXTRA_ segment after the prefix and some do not; both forms work, since
     * only exact equality of the whole string matters.
     */
    String EXTRA_JOB_PHOTO_ID = "com.selretro.workforce.intent.extra.JOB_PHOTO_ID";

    String EXTRA_TM_ID = "com.selretro.workforce.intent.extra.EXTRA_TM_ID";
}
