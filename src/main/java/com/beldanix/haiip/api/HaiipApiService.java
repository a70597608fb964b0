/*
 * Retrofit interface for the backend. The service info, login, my info and coupon calls return raw
 * Gson JsonObjects rather than typed models, and logout returns no body.
 */
package com.beldanix.haiip.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/** The backend's REST calls. */
public interface HaiipApiService {

    @GET("app/service_info")
    Call<JsonObject> getHaiipAllServiceInfo();

    /**
     * Form-encoded, so userid and password travel in the request body rather than in the URL.
     */
    @FormUrlEncoded
    @POST("app/login")
    Call<JsonObject> apiLogin(@Field("userid") String userid, @Field("password") String password);

    @GET("app/myinfo")
    Call<JsonObject> apiMyInfo();

    @FormUrlEncoded
    @POST("app/coupon")
    Call<JsonObject> apiCouponVerify(@Field("coupon") String coupon);

    @POST("app/logout")
    Call<Void> apiLogout();
}
