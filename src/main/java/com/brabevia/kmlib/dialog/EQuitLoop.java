/*
 * Thrown from DialogPrompt listeners to unwind out of a nested Looper.loop().
 */
package com.brabevia.kmlib.dialog;

public class EQuitLoop extends RuntimeException{
    public static int id;
}
