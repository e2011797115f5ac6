/*
 * Declares callbacks for preference updates, purchase outcomes by SKU, and promocode verification
 * results.
 */
package com.norlano.ui.billing;

public interface IabInterface {
	public void onIabPreferencesUpdated();
	public void onIabPurchaseOk(String sku);
	public void onIabPurchaseNotLaunched();
	public void onIabPromocodeVerified(boolean valid);
}
