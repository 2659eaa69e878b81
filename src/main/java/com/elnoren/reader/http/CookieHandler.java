package com.elnoren.reader.http;

/**
 * Handed in by the host through CReader.initHTTP; gives the reader's HTTP requests their cookies.
 */
public interface CookieHandler {
}
