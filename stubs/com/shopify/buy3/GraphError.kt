// Stand-in for the Shopify Mobile Buy SDK (com.shopify.mobilebuysdk:buy3), which no registry here
// serves: why a Storefront API call failed before it gave a response.
package com.shopify.buy3

open class GraphError(message: String?, cause: Throwable? = null) : Exception(message, cause)
