/*
 * A plain AppCompatTextView subclass that can be inflated from layout XML and adds no behaviour of
 * its own.
 */
package com.syrano.sdk.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextview extends AppCompatTextView {

    public CustomTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
