/*
 * Holds shared string keys and integer message codes as public constants, so other classes use the
 * same names and identifiers instead of repeating literals.
 */
package com.elnofen.project.base;

public class Global {

    public static final String SP_NAME = "appData";


    public static final String KEY_MAIN_MODEL_DATA = "mainModelData";
    public static final String KEY_MAIN_MODEL_DATA_ID = "mainModelDataId";
    /**
     * Message codes are distinct but not contiguous; a new code must avoid every value listed
     * here, or two messages become indistinguishable.
     */
    public static final int MSG_REFRESH_SHOW = 1;
    public static final int MSG_DELETE_LABEL = 4;
    public static final int MSG_ENTER_EDITMODE = 11;
    public static final int MSG_ENTER_EDIT = 12;
    public static final int MSG_SCROLLLAST_TOEDIT = 17;

    public static final int MSG_PRINT_LABEL = 99;
    public static final int MSG_PRINTQUICK_LABEL = 100;

    public static final int MSG_SHOW_VERTICAL = 101;
    public static final int MSG_SHOW_HORIZ = 102;
    public static final int MSG_SHOW_PRINTVIEW = 103;
}
