/*
 * A text view that shows an online status through its label and background. setState stores a
 * Status, applies that status's drawable as the background and then sets its name as the text; the
 * private toggle does the same after flipping the stored status.
 */
package com.evletra.expert.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.evletra.expert.R;
import com.evletra.expert.utils.Utils;

public class OnlineOfflineButton extends MontserratRegularTextView {

    private Status mState;
    private OnStateChanged mListener;

    public enum Status {
        ONLINE("ONLINE", R.drawable.green_background),
        OFFLINE("OFFLINE", R.drawable.red_background),
        /**
         * BUSY uses the same red background as OFFLINE and differs only in its label.
         */
        BUSY("BUSY", R.drawable.red_background);

        private String state;
        private int color;

        Status(int color) {
        }

        Status(String state, int color) {
            this.state = state;
            this.color = color;
        }

        /**
         * Only Utils.ONLINE maps to ONLINE; every other value maps to OFFLINE, so BUSY is never
         * returned here.
         */
        public static Status getStatus(int state) {
            return state == Utils.ONLINE ? ONLINE : Status.OFFLINE;
        }

        public String getStatusName() {
            return state;
        }

        public int getColor() {
            return color;
        }
    }

    interface OnStateChanged {
        void onStateChanged();
    }

    public OnlineOfflineButton(Context context) {
        super(context);
    }

    public OnlineOfflineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineOfflineButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Status getState() {
        return mState;
    }

    /**
     * state must not be null, because colorItem and getStatusName both dereference it.
     */
    public void setState(Status state) {
        mState = state;
        colorItem();
        setText(mState.getStatusName());
    }

    public void setListener(OnStateChanged listener) {
        mListener = listener;
    }

    private void colorItem() {
        setBackgroundResource(mState.getColor());
    }

    private void toggleButton() {
        // Any state other than ONLINE, including BUSY or null, becomes ONLINE.
        if (mState == Status.ONLINE) {
            mState = Status.OFFLINE;
        } else {
            mState = Status.ONLINE;
        }
        colorItem();
        setText(mState.getStatusName());
    }
}
