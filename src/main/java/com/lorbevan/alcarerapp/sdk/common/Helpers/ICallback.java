/*
 * Success or failure callback where each outcome also passes back a tag object with the result or
 * message.
 */
package com.lorbevan.alcarerapp.sdk.common.Helpers;

//region #Interface
public interface ICallback {

    void onSuccess(Object object, Object tag);

    void onFailure(String message, Object tag);
}
//endregion
