package com.telvalio.app.rest;

import com.telvalio.app.rest.service.ApiService;

/**
 * Hands out the backend service, built on the shared Retrofit client.
 */
public class FindMeApiAdapter {

    public static ApiService getApiService() {
        return RestClient.getClient().create(ApiService.class);
    }
}
