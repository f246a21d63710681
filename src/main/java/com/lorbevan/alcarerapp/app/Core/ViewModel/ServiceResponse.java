package com.lorbevan.alcarerapp.app.Core.ViewModel;

/*
 * Envelope of every portal answer: type is "success" or "error", message tells why, ReturnCode is
 * the server's status (200 when the call succeeded).
 */
public class ServiceResponse {
    private String type;
    private String message;
    public int ReturnCode;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
