package ee.qualeno.uudised.controller;

import ee.qualeno.uudised.GeneralConfig;
import ee.qualeno.uudised.network.service.NewApiService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkAdapter {
    private NewApiService newApiService;

    public NewApiService getNewsService() {
        // The service is built on first call and reused by later calls on this same adapter; each
        // new adapter builds its own.
        if (newApiService == null) {
            newApiService = new Retrofit.Builder()
                    // The system property "newapi.uri" points the app at another backend, such as
                    // the stand-in in stubs/
                    .baseUrl(System.getProperty("newapi.uri", GeneralConfig.NEWAPI_URI))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(NewApiService.class);
        }
        return newApiService;
    }
}
