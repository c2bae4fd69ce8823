// Stand-in for the Shopify Mobile Buy SDK (com.shopify.mobilebuysdk:buy3), which no registry here
// serves: a Storefront API response, its data and its top-level GraphQL errors.
package com.shopify.buy3

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParser
import com.shopify.graphql.support.Error
import com.shopify.graphql.support.ID
import com.shopify.graphql.support.TopLevelResponse

class GraphResponse<T>(val data: T?, val errors: List<Error>) {
    val hasErrors: Boolean
        get() = errors.isNotEmpty()

    companion object {
        private val gson = GsonBuilder()
            .registerTypeAdapter(ID::class.java, JsonDeserializer { json, _, _ -> ID(json.asString) })
            .create()

        // Reads a mutation's response body, {"data": ..., "errors": [...]}, as the SDK's client
        // does with what the server returns.
        fun parseMutation(body: String): GraphResponse<Storefront.Mutation> {
            val response = TopLevelResponse(JsonParser.parseString(body).asJsonObject)
            return GraphResponse(gson.fromJson(response.data, Storefront.Mutation::class.java), response.errors)
        }
    }
}
