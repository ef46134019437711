/*
 * Declares an empty class with no members.
 */
package com.evletra.expert.utils;

public class Constants {
}
