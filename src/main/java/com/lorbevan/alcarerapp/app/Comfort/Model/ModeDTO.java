/*
 * Answer of GET /api/comfortmodes/<installation>: the installation's comfort modes.
 */
package com.lorbevan.alcarerapp.app.Comfort.Model;

import java.util.List;

public class ModeDTO {
    public List<ModesInfo> params;
}
