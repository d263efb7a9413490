/*
 * part=snippet is fixed in the path and Retrofit appends id, giving videos?part=snippet&id=ID.
 */
package com.mitalia.bts_mv

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The YouTube Data API's videos call. RetrofitYouTubeData adds the API key to each request.
 */
interface RetrofitYouTubeService {
    @GET("videos?part=snippet")
    fun requestVideoInformation(@Query("id") id: String): Call<Video>
}
