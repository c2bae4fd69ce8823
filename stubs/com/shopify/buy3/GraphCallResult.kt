// Stand-in for the Shopify Mobile Buy SDK (com.shopify.mobilebuysdk:buy3), which no registry here
// serves: the outcome of a Storefront API call, a response or a failed call.
package com.shopify.buy3

sealed class GraphCallResult<out T> {
    class Success<T>(val response: GraphResponse<T>) : GraphCallResult<T>()
    class Failure(val error: GraphError) : GraphCallResult<Nothing>()
}
