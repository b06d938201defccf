package com.brabevia.kmlib.kmcommon.common;

public class KMEnum2 {
    /** An enum constant that stands for a number. */
    public interface IValue {
        int getvalue();
    }
}
