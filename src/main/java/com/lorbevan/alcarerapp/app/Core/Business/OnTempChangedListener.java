/*
 * Callback given a new temperature together with the user's upper and lower limits.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

import java.io.Serializable;

public interface OnTempChangedListener extends Serializable {
    boolean onTempChanged(int newTemp, int userMaxTemp, int userMinTemp);
}
