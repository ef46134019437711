/*
 * RadioButton whose three constructors each set the regular Montserrat typeface from Utils right
 * after the superclass constructor, so it is used both when the view is inflated from XML and when
 * it is made in code.
 */
package com.evletra.expert.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.evletra.expert.utils.Utils;

/**
 * RadioButton set in the app's regular Montserrat font.
 */
public class MontserratRegularRadioButton extends RadioButton {

    public MontserratRegularRadioButton(Context context) {
        super(context);
        // Set after super, so it replaces any typeface that the style or attributes chose,
        // including the one for the label next to the button.
        setTypeface(Utils.getMontserratRegular());
    }

    public MontserratRegularRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Utils.getMontserratRegular());
    }

    public MontserratRegularRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Utils.getMontserratRegular());
    }
}
