package com.elnoren.reader.http;

/**
 * Handed in by the host through CReader.initHTTP; gives the reader's HTTP requests their cookies.
 */
public interface CookieHandler {

    /**
     * The Cookie header for a request to the url, or null.
     */
    String getCookie(String url);
}
