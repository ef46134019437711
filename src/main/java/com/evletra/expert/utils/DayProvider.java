/*
 * Lazily creates one shared instance that reads seven full and seven short day names from string
 * resources and returns them by zero-based index. The names are read once in the constructor, so
 * later resource changes, such as a locale switch, are not picked up.
 */
package com.evletra.expert.utils;

import com.evletra.expert.R;

public class DayProvider {
    private static DayProvider mProvider;

    private String[] mDays = new String[7];
    private String[] mShortDays = new String[7];

    private DayProvider() {
        mDays[0] = Utils.getResources().getString(R.string.day1);
        mDays[1] = Utils.getResources().getString(R.string.day2);
        mDays[2] = Utils.getResources().getString(R.string.day3);
        mDays[3] = Utils.getResources().getString(R.string.day4);
        mDays[4] = Utils.getResources().getString(R.string.day5);
        mDays[5] = Utils.getResources().getString(R.string.day6);
        mDays[6] = Utils.getResources().getString(R.string.day7);

        mShortDays[0] = Utils.getResources().getString(R.string.day1short);
        mShortDays[1] = Utils.getResources().getString(R.string.day2short);
        mShortDays[2] = Utils.getResources().getString(R.string.day3short);
        mShortDays[3] = Utils.getResources().getString(R.string.day4short);
        mShortDays[4] = Utils.getResources().getString(R.string.day5short);
        mShortDays[5] = Utils.getResources().getString(R.string.day6short);
        mShortDays[6] = Utils.getResources().getString(R.string.day7short);
    }

    /**
     * Resources must be available through Utils on the first call, since the constructor reads all
     * fourteen strings immediately.
     */
    public static DayProvider getInstance() {
        if (mProvider == null) {
            mProvider = new DayProvider();
        }
        return mProvider;
    }

    /**
     * dayValue must be 0 to 6, with 0 giving the day1 string; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getDay(int dayValue) {
        return mDays[dayValue];
    }

    /**
     * Same 0 to 6 index range as getDay, with 0 giving day1short.
     */
    public String getShortDay(int dayValue) {
        return mShortDays[dayValue];
    }
}
