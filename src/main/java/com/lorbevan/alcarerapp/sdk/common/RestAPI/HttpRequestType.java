/*
 * HTTP verbs that RequestHelper maps onto Volley request methods.
 */
package com.lorbevan.alcarerapp.sdk.common.RestAPI;

public enum HttpRequestType {
    GET,
    POST,
    PUT;
}
