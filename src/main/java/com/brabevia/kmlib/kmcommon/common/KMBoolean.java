/*
 * Parses loose text into a Boolean from its first character only, falling back to a default for
 * null, empty or unrecognized input; the one-argument form uses false as that default.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

public class KMBoolean {
    public static Boolean valueOf(String str){
        return valueOf(str,false);
    }
    /**
     * A leading digit other than 0 means true and 0 means false, so "10" is true and "05" false;
     * t, y and + mean true, n, f and - false; anything else, such as "x" or " yes", returns
     * defvalue.
     */
    public static Boolean valueOf(String str, boolean defvalue) {
        if(TextUtils.isEmpty(str))
            return defvalue;
        switch (str.charAt(0)){
            case '0':
                return false;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;
            case 't':
            case 'T':
            case 'y':
            case 'Y':
            case '+':
                return true;
            case 'n':
            case 'N':
                return false;
            case 'f':
            case 'F':
            case '-':
                return false;
            case 'o':
            case 'O':
                // "on" is true, "off" and a lone "o" are false
                if(str.length() == 1)
                    return false;
                else if(str.charAt(1) != 'n' && str.charAt(1) != 'N')
                    return false;
                return true;

        }
        return defvalue;
    }
}
