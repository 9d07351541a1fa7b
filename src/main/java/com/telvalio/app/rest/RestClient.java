/*
 * Builds one shared Retrofit on first use and returns that same instance afterwards, with Gson
 * conversion and an OkHttp client.
 */
package com.telvalio.app.rest;

import com.telvalio.app.rest.service.ApiService;
import com.telvalio.app.utils.UrlUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    private ApiService apiService;
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {

        if (retrofit == null) {
            // Both read and connect time out after 60 seconds.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build();

            // BASE_URL is read only when the instance is built; later calls reuse that base URL.
            retrofit = new Retrofit.Builder()
                    .baseUrl(UrlUtils.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
        }
        return retrofit;
    }

}
