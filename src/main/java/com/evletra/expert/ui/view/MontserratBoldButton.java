/*
 * Button whose three constructors each set the bold Montserrat typeface from Utils right after the
 * superclass constructor, so it is used both when the view is inflated from XML and when it is
 * made in code.
 */
package com.evletra.expert.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.evletra.expert.utils.Utils;

/**
 * Button set in the app's bold Montserrat font.
 */
public class MontserratBoldButton extends Button {

    public MontserratBoldButton(Context context) {
        super(context);
        // Set after super, so it replaces any typeface that the style or attributes applied.
        setTypeface(Utils.getMontserratBold());
    }

    public MontserratBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Utils.getMontserratBold());
    }

    public MontserratBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Utils.getMontserratBold());
    }
}
