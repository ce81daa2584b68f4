package com.syrano.ws.models;

public class Ar {

    // AR content is off until the host app turns it on.
    private static boolean ar;

    public static boolean hasAr() {
        return ar;
    }

    /**
     * Static, so the setting holds for the whole process until set back.
     */
    public static void setAr(boolean on) {
        ar = on;
    }
}
