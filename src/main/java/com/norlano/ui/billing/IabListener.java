package com.norlano.ui.billing;

/**
 * In-app billing callbacks: those of IabInterface, plus the failed purchase with its response code.
 */
public interface IabListener extends IabInterface {

    /**
     * The reasons a purchase may end, passed to onIabPurchaseNotOK.
     */
    enum ResponseCode {OK, USER_CANCELED, BILLING_SERVICE_NOT_READY, PENDING, GENERAL_ERROR}

    void onIabPurchaseNotOK(ResponseCode responseCode);
}
