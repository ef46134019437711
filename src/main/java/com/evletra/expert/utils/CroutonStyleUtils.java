/*
 * Builds the Crouton style for info messages, taking background and text colors from the app's
 * color resources; the private constructor keeps the class static-only.
 */
package com.evletra.expert.utils;

import com.evletra.expert.R;

import de.keyboardsurfer.android.widget.crouton.Style;

public final class CroutonStyleUtils {
    private CroutonStyleUtils() {
        // Deny instantiation
    }

    public static Style buildInfoMessageStyle() {
        Style.Builder infoMessageStyleBuilder = new Style.Builder();
        infoMessageStyleBuilder.setBackgroundColor(R.color.info_message_background_color);
        infoMessageStyleBuilder.setTextColor(R.color.info_message_text_color);
        return infoMessageStyleBuilder.build();
    }
}
