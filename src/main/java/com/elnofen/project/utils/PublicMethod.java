package com.elnofen.project.utils;

/**
 * Helpers shared by the app's screens.
 */
public class PublicMethod {

    /**
     * True for the name of a supported printer model (T10 or T20, any case, with or without a
     * suffix such as a serial number); false for other Bluetooth devices and for null.
     */
    public static boolean isDevice(String btName) {
        if (btName == null) {
            return false;
        }
        String name = btName.trim().toUpperCase();
        return name.startsWith("T10") || name.startsWith("T20");
    }
}
