/*
 * Shared header names and content types; the JSON type resolves to "application/json;
 * charset=utf-8", and form encoding is the default.
 */
package com.lorbevan.alcarerapp.sdk.common.RestAPI;

public class HttpConstants {
    public static final String KEY_AUTHORISATION_HEADER = "Authorization";
    public static final String KEY_CONTENT_TYPE = "Content-Type";
    public static final String KEY_PROTOCOL_CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String KEY_JSON_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");
}
