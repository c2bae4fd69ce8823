/*
 * Retrofit declaration of the checkout-event POST; the suspend call returns on a 2xx answer and
 * throws HttpException otherwise.
 */
package com.vajro.robin.kotlin.data.network

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface DataDogApiInterface {
    // DataDog's HTTP log intake; the tags go in the ddtags query parameter.
    @POST("api/v2/logs")
    suspend fun trackDataDogCheckout(@Query("ddtags") ddTags: String, @Body body: JsonObject)
}
