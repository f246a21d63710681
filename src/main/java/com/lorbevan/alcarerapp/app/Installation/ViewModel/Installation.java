/*
 * Holds one installation record as a Realm object keyed by its integer id, with temperature
 * bounds, name, timezone, a heating-control flag, role, client id and a location given as
 * latitude, longitude and radius. The public fields can be read and written directly, while the
 * rest go through getters; only clientId, the three location values and installation_role have
 * setters here.
 */
package com.lorbevan.alcarerapp.app.Installation.ViewModel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Installation extends RealmObject
{
    /**
     * The primary key makes id the unique key of the Realm table, so two installations with the
     * same id map to the same stored row.
     */
    @PrimaryKey
    public int id;
    public int maxTemp;
    public int minTemp;
    public String name;
    public Boolean heating_control;
    public String timezone;
    private String client_id;
    private String[] appFunctions;
    private String logtype;
    private String[] houseModes;
    private String installation_role;
    private String type;
    private String clientId;
    private float latitude;
    private float longitude;
    private float radius;

    /**
     * Realm creates instances through a public no-argument constructor, so removing it would stop
     * Realm from building these objects.
     */
    public Installation() {}

    public int getId() {
        return id;
    }

    public int realmGet$id() {
        return id;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$timezone() {
        return timezone;
    }

    public int realmGet$minTemp() {
        return minTemp;
    }

    public int realmGet$maxTemp() {
        return maxTemp;
    }


    /**
     * Returns the heating_control flag as the access right; since it is a Boolean rather than a
     * boolean it is null when the flag was never set.
     */
    public Boolean getAccessRight() {
        return heating_control;
    }

    /**
     * Reads and writes the clientId field; the separate client_id field has no accessor here.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    public float getLatitude() {

        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getInstallation_role() {
        return installation_role;
    }

    public void setInstallation_role(String installation_role) {
        this.installation_role = installation_role;
    }
}
