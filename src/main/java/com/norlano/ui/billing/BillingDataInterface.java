/*
 * Declares two accessors, each returning a String array: one for the public key, one for SKUs.
 */
package com.norlano.ui.billing;

public interface BillingDataInterface {
	public String[] getPublicKey();
	public String[] getSKUArray();
}
