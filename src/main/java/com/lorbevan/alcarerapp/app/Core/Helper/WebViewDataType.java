/*
 * Says whether web view content is inline HTML text or a page URL.
 */
package com.lorbevan.alcarerapp.app.Core.Helper;

public enum WebViewDataType {
    htmlText,
    pageUrl
}
