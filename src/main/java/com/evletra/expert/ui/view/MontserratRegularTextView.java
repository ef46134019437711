/*
 * TextView whose three constructors each set the regular Montserrat typeface from Utils right
 * after the superclass constructor, so it is used both when the view is inflated from XML and when
 * it is made in code.
 */
package com.evletra.expert.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evletra.expert.utils.Utils;

/**
 * TextView set in the app's regular Montserrat font.
 */
public class MontserratRegularTextView extends TextView {

    public MontserratRegularTextView(Context context) {
        super(context);
        // Set after super, so it replaces any typeface that the style or textAppearance attributes
        // applied.
        setTypeface(Utils.getMontserratRegular());
    }

    public MontserratRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Utils.getMontserratRegular());
    }

    public MontserratRegularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Utils.getMontserratRegular());
    }
}
