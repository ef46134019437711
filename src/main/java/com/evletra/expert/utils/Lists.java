package com.evletra.expert.utils;

import java.util.ArrayList;

/**
 * Helpers for creating lists without repeating the element type.
 */
public class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
