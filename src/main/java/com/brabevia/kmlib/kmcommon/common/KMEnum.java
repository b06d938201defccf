package com.brabevia.kmlib.kmcommon.common;

public class KMEnum {
    /** Enum.valueOf that returns null for a null or unknown name. */
    public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name) {
        if (name == null)
            return null;
        try {
            return Enum.valueOf(enumType, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** An enum constant that stands for a number. */
    public interface IValue {
        int getvalue();
    }
}
