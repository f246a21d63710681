/*
 * Mode setting with numeric ids 0 to 2, None being 0; getValue returns the id boxed as an Integer.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

import java.io.Serializable;

public enum ModeSettings implements Serializable {
    None(0), Comfort(1), Economy(2);
    private int settingId;

    ModeSettings(int settingId) {
        this.settingId = settingId;
    }

    public Integer getValue() {
        return this.settingId;
    }
}
