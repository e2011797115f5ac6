/*
 * Adds nothing to NullLogger; it only passes the context to it.
 */
package com.norlano.lw.naturemagictree.helper;

import android.content.Context;

import app.log.NullLogger;

public class ContextAdsHelper extends NullLogger {
	
	public ContextAdsHelper(Context context) {
		super(context);
	}

}
