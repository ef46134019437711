package com.beldanix.vbyantisip;

import android.os.Binder;

/**
 * The binder AmsipService returns from onBind; it carries the service it was built with.
 */
public class AmsipServiceBinder extends Binder {
	private final AmsipService mService;

	public AmsipServiceBinder(AmsipService service) {
		mService = service;
	}
}
