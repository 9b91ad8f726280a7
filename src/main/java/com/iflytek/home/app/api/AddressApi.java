/*
 * Retrofit endpoints to list all addresses, create one from a JSON body, replace one by id and
 * delete one by id. Each returns a Call that the caller must execute or enqueue.
 */
package com.iflytek.home.app.api;

import com.iflytek.home.app.model.Address;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The user's saved addresses (home, company and other favourites).
 */
public interface AddressApi {

    @GET("/web/user/addresses")
    Call<List<Address>> loadAddress();

    @POST("/web/user/addresses")
    Call<Address> saveAddress(@Body Address address);

    @PUT("/web/user/addresses/{id}")
    Call<Address> updateAddress(@Path("id") String id, @Body Address address);

    @DELETE("/web/user/addresses/{id}")
    Call<Void> deleteAddress(@Path("id") String id);
}
