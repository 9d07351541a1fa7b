package com.telvalio.app.utils;

/**
 * Where the app finds its backend. The address is a setting: the system property "backend.url"
 * (a run or a test points it at the port it started the backend on), else this machine's default.
 */
public class UrlUtils {

    // Retrofit requires the base URL to end in "/".
    public static String BASE_URL = System.getProperty("backend.url", "http://localhost:8085/");

    // The URL shortener: POST {"longUrl": ...} answers {"id": short link}.
    public static String SHORTENER_URL = BASE_URL + "shortener";
}
