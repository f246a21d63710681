/*
 * Gson model of one ICE server entry with a URL, username and credential, each bound to the
 * same-named JSON key.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IceServer {
    @SerializedName("url")
    @Expose
    public String url;

    @SerializedName("username")
    @Expose
    public String username;

    @SerializedName("credential")
    @Expose
    public String credential;

    /**
     * Joins all three fields into one line, quoting each value; a null field shows as the word
     * null inside its quotes.
     */
    @Override
    public String toString() {
        return "IceServer{" +
                "url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", credential='" + credential + '\'' +
                '}';
    }
}
