/*
 * Returns the resource id of the layout used for the web view screen.
 */
package com.syrano.sdk;

public class SDKLayouts {

    public static int get_web_layout() {
        return R.layout.activity_webview;
    }
}
