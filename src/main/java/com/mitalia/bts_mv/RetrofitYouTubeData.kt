/*
 * Supplies the Retrofit that RetrofitYouTubeService calls go through, with Gson turning the JSON
 * answers into classes such as Video.
 */
package com.mitalia.bts_mv

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Hands out the Retrofit instance for the YouTube Data API. Its base URL and key are the system
 * properties youtube.api.url and youtube.api.key, read on each call and each request; the key goes
 * with every request as the key query parameter. All instances share one HTTP client.
 */
object RetrofitYouTubeData {
    private const val API_URL = "https://www.googleapis.com/youtube/v3/"

    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        // addQueryParameter keeps what is already there, so videos?part=snippet&id=X goes out as
        // videos?part=snippet&id=X&key=K.
        val url = request.url().newBuilder().addQueryParameter("key", System.getProperty("youtube.api.key", "")).build()
        chain.proceed(request.newBuilder().url(url).build())
    }.build()

    fun getInstance(): Retrofit {
        // Retrofit rejects a base URL not ending in a slash; relative paths such as videos resolve
        // under v3/.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("youtube.api.url", API_URL))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
