/*
 * Retrofit endpoints returning Observables: a plain GET of any URL, and one that adds action,
 * property and extra map query parameters.
 */
package com.valbenex.model;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface Protocol {
    @GET
    Observable<ResponseBody> get(@Url String url);

    @GET
    Observable<ResponseBody> property(@Url String url, @Query("action") String action, @Query("property") String property, @QueryMap Map<String, String> map);
}
