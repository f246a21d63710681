/*
 * Pairs a title with detail text for one event entry.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

public class EventDTO {

    public String title, detail;

    public EventDTO(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }
}
