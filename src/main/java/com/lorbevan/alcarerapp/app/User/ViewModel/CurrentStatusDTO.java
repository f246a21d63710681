/*
 * Carries one installation's current status: a comfort reading (air temperature, set point, mode,
 * unit and their raw read/write strings), a list of attendance records, the installation and
 * client ids, and the subscribed services.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import com.lorbevan.alcarerapp.app.Core.Model.SubcribeServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class CurrentStatusDTO {

    /**
     * Pre-creates comfort so callers can assign its fields at once; qca starts as an empty list
     * while subscribedServices stays null.
     */
    public CurrentStatusDTO() {
        comfort = new ComfortDTO();
    }


    /**
     * Stores the given references as they are, so a null qca here replaces the empty default list.
     */
    public CurrentStatusDTO(ComfortDTO comfort, List<QCADTO> qca, int installation_id, String client_id, List<SubcribeServiceInfo> subscribedServices) {
        this.comfort = comfort;
        this.qca = qca;
        this.installation_id = installation_id;
        this.client_id = client_id;
        this.subscribedServices = subscribedServices;
    }

    public static class ComfortDTO {

        public float air_temperature;

        public String air_temperature_read;

        public String mode;
        public int modeId;

        public float set_point;

        public String set_point_read;

        public String temperature_unit;

        public String set_point_write;

        public String mode_read;
    }

    public ComfortDTO comfort;


    public List<QCADTO> qca = new ArrayList<>();

    public int installation_id;

    public String client_id;


    public List<SubcribeServiceInfo> subscribedServices;

}
