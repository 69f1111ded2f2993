/*
 * Retrofit API for the backend. It fetches the last-update data, which includes banner,
 * interstitial and other ids, and the server list by hash key. Both are suspend calls that return
 * the raw Response, so callers check the HTTP status.
 */
package com.lorvidor.remote

import com.lorvidor.models.Location
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface Network {

    @GET("last-update")
    suspend fun getLastUpdated(): Response<LastUpdateResponse>

    @GET("servers")
    suspend fun getServers(@Query("hash") hashKey: String): Response<ServersResponse>

    /**
     * Each read of instance builds a new Retrofit and proxy, so keep the result to reuse it.
     */
    companion object {
        /** The API's base URL: the system property api.url, by default the backend on this machine. */
        val instance: Network
            get() = Retrofit.Builder().baseUrl(System.getProperty("api.url", "http://localhost:8089/"))
                .addConverterFactory(GsonConverterFactory.create()).build().create(Network::class.java)
    }
}

/**
 * Every field is nullable because Gson leaves missing JSON keys as null.
 */
data class LastUpdateResponse(
    val data: String?, val app_url_speed: String?, val app_id: String?, val banner_id: String?,
    val interstitial_id: String?, val open_ads_id: String?, val native_id: String?
)

class ServersResponse(val error: String?, val lastUpdate: String?, val servers: List<Location>)
