/*
 * Declares a Retrofit GET call that registers a push token, app code and platform number with the
 * backend.
 */
package ee.qualeno.uudised.network.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NewApiService {
    @GET("/api/mobile/registerToken")
    Call<Void> sendUserToken(@Query("token") String token,
                             @Query("app") String app,
                             @Query("platform") int platform);
}
