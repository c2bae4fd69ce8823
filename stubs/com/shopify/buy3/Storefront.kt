// Stand-in for the Shopify Mobile Buy SDK (com.shopify.mobilebuysdk:buy3), which no registry here
// serves: the Storefront API types and fields that CheckoutEventReporter reads. An enum value not
// listed here is read as null.
package com.shopify.buy3

import com.shopify.graphql.support.ID

object Storefront {
    class Mutation(
        val checkoutCreate: CheckoutCreatePayload?,
        val checkoutLineItemsReplace: CheckoutLineItemsReplacePayload?
    )

    class CheckoutCreatePayload(val checkout: Checkout?, val checkoutUserErrors: List<CheckoutUserError>?)

    class CheckoutLineItemsReplacePayload(val checkout: Checkout?, val userErrors: List<CheckoutUserError>?)

    class Checkout(
        val id: ID?,
        val orderStatusUrl: String?,
        val email: String?,
        val totalPriceV2: MoneyV2?,
        val note: String?,
        val webUrl: String?,
        val currencyCode: CurrencyCode?
    )

    class MoneyV2(val amount: String?)

    class CheckoutUserError(val message: String?, val code: CheckoutErrorCode?) {
        val graphQlTypeName: String
            get() = "CheckoutUserError"
    }

    /**
     * The SDK's enum lists far more currencies, plus UNKNOWN_VALUE for codes it lacks; this one
     * lists eleven and has no such value.
     */
    enum class CurrencyCode { AED, AUD, CAD, CHF, EUR, GBP, INR, JPY, SAR, SGD, USD }

    enum class CheckoutErrorCode {
        ALREADY_COMPLETED, BLANK, DISCOUNT_NOT_FOUND, EMPTY, INVALID, INVALID_FOR_COUNTRY,
        LINE_ITEM_NOT_FOUND, LOCKED, NOT_ENOUGH_IN_STOCK, NOT_SUPPORTED, TOO_LONG
    }
}
