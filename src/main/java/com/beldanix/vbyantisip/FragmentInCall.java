/*
 * Same screen as FragmentInVideoCall under another name; it adds no members.
 */
package com.beldanix.vbyantisip;

public class FragmentInCall extends FragmentInVideoCall {}
