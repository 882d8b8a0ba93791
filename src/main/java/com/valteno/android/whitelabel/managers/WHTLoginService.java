/*
 * Declares the Retrofit endpoints for login, logout and fetching the user, as absolute paths under
 * the base URL chosen in WHTLoginManager.
 */
package com.valteno.android.whitelabel.managers;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface WHTLoginService {
    @POST("/api/auth/login")
    Call<JsonObject> login(@Body JsonObject credentials);

    @GET("/api/auth/logout")
    Call<String> logout();

    @GET("/api/auth/user")
    Call<JsonObject> user();
}
