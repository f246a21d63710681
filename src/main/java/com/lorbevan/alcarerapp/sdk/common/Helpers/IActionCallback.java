/*
 * Reports an action's outcome as a result object or an error message.
 */
package com.lorbevan.alcarerapp.sdk.common.Helpers;

//region #Interface
public interface IActionCallback {
    void onSuccess(Object object);

    void onFailure(String message);
}
//endregion
