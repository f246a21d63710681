/*
 * Realm-stored GPS accuracy keyed by installationClientId, so that key holds one record at most.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class GPSAccuracy extends RealmObject {
    @PrimaryKey
    public String installationClientId;
    public float accuracy;

    public GPSAccuracy(String installationClientId, float accuracy) {
        this.installationClientId = installationClientId;
        this.accuracy = accuracy;
        // The two-argument constructor also prints both values to standard output.
        System.out.println(this.installationClientId + " " + this.accuracy);
    }

    /**
     * Realm needs a public no-argument constructor to build instances.
     */
    public GPSAccuracy() {
    }

    public float realmGet$accuracy() {
        return accuracy;
    }
}
