/*
 * Turns the result of a Shopify checkout mutation into a JSON report and posts it to DataDog. Both
 * public methods follow the same path: they read StoreConfig flags, serialize the local Order with
 * Gson and branch on the result kind (transport failure, GraphQL errors, checkout user errors or
 * success). Each branch nests the order and its line items under a node that fits the outcome. The
 * finished root object, holding a one-element "events" array and sometimes a "checkoutstatus", is
 * handed to sendToDataDog, which returns at once and does the network call on an IO coroutine.
 * Exceptions thrown while building the report go to exceptionReporter and never reach the caller.
 */
package app.analytics

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.Storefront
import com.vajro.model.Order
import com.vajro.model.StoreConfig
import com.vajro.robin.kotlin.data.network.DataDogApiInterface
import com.vajro.robin.kotlin.exceptionReporter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.RetrofitClient
import util.DataDogUtils

/**
 * Has no fields and keeps no state between calls: each call builds its own JSON tree, so one
 * instance can serve any number of reports.
 */
class CheckoutEventReporter {

    /**
     * Reports a checkoutCreate mutation result, marking the event with isUpdateCheckout false. The
     * outcome is read from the checkoutCreate payload and its checkoutUserErrors list.
     */
    fun trackCheckoutCreate(
        result: GraphCallResult<Storefront.Mutation>,
        vajroOrder: Order,
        source: String
    ) {
        // The try covers building the JSON and starting the send, but not the request itself,
        // which runs later inside the coroutine.
        try {
            val events = JsonArray()
            val rootJson = JsonObject()
            val event = JsonObject()
            val orderObject = JsonObject()
            val shopifyOrderObject = JsonObject()
            // A new Gson instance serializes the whole Order on every call, and the tree is placed
            // under "vajroOrder" in each branch.
            val vajroOrderJson = GsonBuilder()
                .create()
                .toJsonTree(vajroOrder, Order::class.java)

            // Flags are read when the result is reported, so the event records the configuration
            // at that moment, not at the moment checkout began.
            event.addProperty("swapMyShopifyDomain", StoreConfig.swapMyShopifyDomain)
            event.addProperty("nativeCheckoutProcessEnabled", StoreConfig.nativeCheckoutEnabled)
            event.addProperty("chromeCheckoutEnabled", StoreConfig.chromeCheckoutEnabled)
            event.addProperty("guestCheckoutEnabled", StoreConfig.guestCheckoutEnabled)
            event.addProperty("autoApplyCouponEnabled", StoreConfig.autoApplyCouponEnabled)
            // orderObject is shared by all branches. Gson's JsonObject keeps insertion order, so
            // "vajroOrder" comes before the "shopifyOrder" added later.
            orderObject.add("vajroOrder", vajroOrderJson)
            event.addProperty("isUpdateCheckout", false)

            // If result is neither Success nor Failure, no branch runs and the event carries only
            // the config flags and isUpdateCheckout.
            if (result is GraphCallResult.Success) {
                // hasErrors means GraphQL-level errors in a response that still arrived. If
                // hasErrors is true but the errors list is empty, the event gets success false and
                // no error node.
                if (result.response.hasErrors) {
                    rootJson.addProperty("checkoutstatus", "failure")
                    event.addProperty("success", false)
                    // Only the first error is kept: with three errors, only errors[0]'s message,
                    // column and line are reported.
                    if (result.response.errors.isNotEmpty()) {
                        val error = JsonObject()
                        error.addProperty("message", result.response.errors[0].message())
                        error.addProperty("column", result.response.errors[0].column())
                        error.addProperty("line", result.response.errors[0].line())
                        val shopifyOrderJsonArray = JsonArray()
                        // Line items come from the local Order, not from the Shopify response,
                        // with the price taken from sellingPrice.
                        vajroOrder.orderedItems.forEach { item ->
                            val itemObject = JsonObject()
                            itemObject.addProperty("title", item.name)
                            itemObject.addProperty("quantity", item.quantity)
                            itemObject.addProperty("variantTitle", item.optionString)
                            itemObject.addProperty("price", item.sellingPrice)
                            shopifyOrderJsonArray.add(itemObject)
                        }
                        shopifyOrderObject.add("lineItems", shopifyOrderJsonArray)
                        orderObject.add("shopifyOrder", shopifyOrderObject)
                        error.add("order", orderObject)
                        event.add("error", error)
                    }
                } else {
                    // A null data or payload gives null userErrors, which counts as success. The
                    // checkout fields are then all null, and addProperty stores them as JSON null.
                    val userErrors = result.response.data?.checkoutCreate?.checkoutUserErrors
                    if (userErrors.isNullOrEmpty()) {
                        event.addProperty("success", true)
                        rootJson.addProperty("checkoutstatus", "completed")
                        val checkout = result.response.data?.checkoutCreate?.checkout
                        val checkoutJson = JsonObject()
                        // The checkout ID object is reported through its toString form.
                        checkoutJson.addProperty("id", checkout?.id?.toString())
                        checkoutJson.addProperty("orderStatusUrl", checkout?.orderStatusUrl)
                        checkoutJson.addProperty("email", checkout?.email)
                        // Only the amount of totalPriceV2 is sent; the currency is reported
                        // separately from currencyCode.
                        checkoutJson.addProperty("totalPrice", checkout?.totalPriceV2?.amount)
                        checkoutJson.addProperty("orderNote", checkout?.note)
                        checkoutJson.addProperty("webUrl", checkout?.webUrl)
                        // The currency enum is sent by its constant name.
                        checkoutJson.addProperty("currencyCode", checkout?.currencyCode?.name)
                        val shopifyOrderJsonArray = JsonArray()
                        vajroOrder.orderedItems.forEach { item ->
                            val itemObject = JsonObject()
                            itemObject.addProperty("title", item.name)
                            itemObject.addProperty("quantity", item.quantity)
                            itemObject.addProperty("variantTitle", item.optionString)
                            itemObject.addProperty("price", item.sellingPrice)
                            shopifyOrderJsonArray.add(itemObject)
                        }
                        checkoutJson.add("lineItems", shopifyOrderJsonArray)
                        // On success the checkout summary itself becomes "shopifyOrder", and the
                        // order node sits directly on the event rather than under an error node.
                        orderObject.add("shopifyOrder", checkoutJson)
                        event.add("order", orderObject)
                    } else {
                        // Only the first user error is reported. The message goes through
                        // toString(), so a missing message becomes the text "null", while a
                        // missing code or type name becomes JSON null. No "success" or
                        // "checkoutstatus" is set in this branch.
                        val userError = JsonObject()
                        userError.addProperty(
                            "message",
                            result.response.data?.checkoutCreate?.checkoutUserErrors?.get(0)?.message.toString()
                        )
                        userError.addProperty(
                            "code",
                            result.response.data?.checkoutCreate?.checkoutUserErrors?.get(0)?.code?.name
                        )
                        userError.addProperty(
                            "graphQlTypeName",
                            result.response.data?.checkoutCreate?.checkoutUserErrors?.get(0)?.graphQlTypeName
                        )
                        val shopifyOrderJsonArray = JsonArray()
                        vajroOrder.orderedItems.forEach { item ->
                            val itemObject = JsonObject()
                            itemObject.addProperty("title", item.name)
                            itemObject.addProperty("quantity", item.quantity)
                            itemObject.addProperty("variantTitle", item.optionString)
                            itemObject.addProperty("price", item.sellingPrice)
                            shopifyOrderJsonArray.add(itemObject)
                        }
                        shopifyOrderObject.add("lineItems", shopifyOrderJsonArray)
                        orderObject.add("shopifyOrder", shopifyOrderObject)
                        userError.add("order", orderObject)
                        event.add("userError", userError)
                    }
                }
            } else if (result is GraphCallResult.Failure) {
                val errorNode = JsonObject()
                errorNode.addProperty("message", result.error.message)
                val shopifyOrderJsonArray = JsonArray()
                vajroOrder.orderedItems.forEach { item ->
                    val itemObject = JsonObject()
                    itemObject.addProperty("title", item.name)
                    itemObject.addProperty("quantity", item.quantity)
                    itemObject.addProperty("variantTitle", item.optionString)
                    itemObject.addProperty("price", item.sellingPrice)
                    shopifyOrderJsonArray.add(itemObject)
                }
                shopifyOrderObject.add("lineItems", shopifyOrderJsonArray)
                orderObject.add("shopifyOrder", shopifyOrderObject)
                errorNode.add("order", orderObject)
                event.add("error", errorNode)
            }

            // Each report carries exactly one event in the "events" array.
            events.add(event)
            rootJson.add("events", events)
            // Returns once the coroutine is launched. Send errors are not caught here.
            sendToDataDog(rootJson)
        } catch (e: Exception) {
            // Catches failures while assembling the JSON, such as an exception in Gson
            // serialization, so reporting never breaks the checkout flow.
            exceptionReporter.report(e, true)
        }
    }

    /**
     * Mirrors trackCheckoutCreate for a checkoutLineItemsReplace result: it reads that payload's
     * userErrors list and marks the event with isUpdateCheckout true. Branches, field names and
     * the JSON layout are otherwise the same.
     */
    fun trackLineItemsReplace(
        result: GraphCallResult<Storefront.Mutation>,
        vajroOrder: Order,
        source: String
    ) {
        try {
            val events = JsonArray()
            val rootJson = JsonObject()
            val event = JsonObject()
            val orderObject = JsonObject()
            val shopifyOrderObject = JsonObject()
            // As in trackCheckoutCreate, a fresh Gson serializes the whole Order, and the tree is
            // attached under "vajroOrder" in every branch.
            val vajroOrderJson = GsonBuilder()
                .create()
                .toJsonTree(vajroOrder, Order::class.java)

            event.addProperty("swapMyShopifyDomain", StoreConfig.swapMyShopifyDomain)
            event.addProperty("nativeCheckoutProcessEnabled", StoreConfig.nativeCheckoutEnabled)
            event.addProperty("chromeCheckoutEnabled", StoreConfig.chromeCheckoutEnabled)
            event.addProperty("guestCheckoutEnabled", StoreConfig.guestCheckoutEnabled)
            event.addProperty("autoApplyCouponEnabled", StoreConfig.autoApplyCouponEnabled)
            orderObject.add("vajroOrder", vajroOrderJson)
            // Lets receivers tell an update to an existing checkout apart from the checkoutCreate
            // report, which sends false.
            event.addProperty("isUpdateCheckout", true)

            if (result is GraphCallResult.Success) {
                // Only the first GraphQL error is recorded. With hasErrors true but an empty list,
                // only success false and the failure status remain.
                if (result.response.hasErrors) {
                    rootJson.addProperty("checkoutstatus", "failure")
                    event.addProperty("success", false)
                    if (result.response.errors.isNotEmpty()) {
                        val error = JsonObject()
                        error.addProperty("message", result.response.errors[0].message())
                        error.addProperty("column", result.response.errors[0].column())
                        error.addProperty("line", result.response.errors[0].line())
                        val shopifyOrderJsonArray = JsonArray()
                        vajroOrder.orderedItems.forEach { item ->
                            val itemObject = JsonObject()
                            itemObject.addProperty("title", item.name)
                            itemObject.addProperty("quantity", item.quantity)
                            itemObject.addProperty("variantTitle", item.optionString)
                            itemObject.addProperty("price", item.sellingPrice)
                            shopifyOrderJsonArray.add(itemObject)
                        }
                        shopifyOrderObject.add("lineItems", shopifyOrderJsonArray)
                        orderObject.add("shopifyOrder", shopifyOrderObject)
                        error.add("order", orderObject)
                        event.add("error", error)
                    }
                } else {
                    // This payload names its list userErrors, not checkoutUserErrors as in
                    // checkoutCreate. A null data or payload is again treated as success.
                    val userErrors = result.response.data?.checkoutLineItemsReplace?.userErrors
                    if (userErrors.isNullOrEmpty()) {
                        event.addProperty("success", true)
                        // Setting "success" before reading the checkout changes nothing in the
                        // output, since both keys go on different objects.
                        val checkout = result.response.data?.checkoutLineItemsReplace?.checkout
                        rootJson.addProperty("checkoutstatus", "completed")
                        val checkoutJson = JsonObject()
                        checkoutJson.addProperty("id", checkout?.id?.toString())
                        checkoutJson.addProperty("orderStatusUrl", checkout?.orderStatusUrl)
                        checkoutJson.addProperty("email", checkout?.email)
                        checkoutJson.addProperty("totalPrice", checkout?.totalPriceV2?.amount)
                        checkoutJson.addProperty("orderNote", checkout?.note)
                        checkoutJson.addProperty("webUrl", checkout?.webUrl)
                        checkoutJson.addProperty("currencyCode", checkout?.currencyCode?.name)
                        val shopifyOrderJsonArray = JsonArray()
                        vajroOrder.orderedItems.forEach { item ->
                            val itemObject = JsonObject()
                            itemObject.addProperty("title", item.name)
                            itemObject.addProperty("quantity", item.quantity)
                            itemObject.addProperty("variantTitle", item.optionString)
                            itemObject.addProperty("price", item.sellingPrice)
                            shopifyOrderJsonArray.add(itemObject)
                        }
                        checkoutJson.add("lineItems", shopifyOrderJsonArray)
                        // As in checkoutCreate, the success summary replaces shopifyOrderObject as
                        // the "shopifyOrder" node.
                        orderObject.add("shopifyOrder", checkoutJson)
                        event.add("order", orderObject)
                    } else {
                        // Only userErrors[0] is sent. A missing message turns into the string
                        // "null" through toString(), while a missing code or type name becomes
                        // JSON null.
                        val userError = JsonObject()
                        userError.addProperty(
                            "message",
                            result.response.data?.checkoutLineItemsReplace?.userErrors?.get(0)?.message.toString()
                        )
                        userError.addProperty(
                            "code",
                            result.response.data?.checkoutLineItemsReplace?.userErrors?.get(0)?.code?.name
                        )
                        userError.addProperty(
                            "graphQlTypeName",
                            result.response.data?.checkoutLineItemsReplace?.userErrors?.get(0)?.graphQlTypeName
                        )
                        val shopifyOrderJsonArray = JsonArray()
                        vajroOrder.orderedItems.forEach { item ->
                            val itemObject = JsonObject()
                            itemObject.addProperty("title", item.name)
                            itemObject.addProperty("quantity", item.quantity)
                            itemObject.addProperty("variantTitle", item.optionString)
                            itemObject.addProperty("price", item.sellingPrice)
                            shopifyOrderJsonArray.add(itemObject)
                        }
                        shopifyOrderObject.add("lineItems", shopifyOrderJsonArray)
                        orderObject.add("shopifyOrder", shopifyOrderObject)
                        userError.add("order", orderObject)
                        event.add("userError", userError)
                    }
                }
            } else if (result is GraphCallResult.Failure) {
                val errorNode = JsonObject()
                errorNode.addProperty("message", result.error.message)
                val shopifyOrderJsonArray = JsonArray()
                vajroOrder.orderedItems.forEach { item ->
                    val itemObject = JsonObject()
                    itemObject.addProperty("title", item.name)
                    itemObject.addProperty("quantity", item.quantity)
                    itemObject.addProperty("variantTitle", item.optionString)
                    itemObject.addProperty("price", item.sellingPrice)
                    shopifyOrderJsonArray.add(itemObject)
                }
                shopifyOrderObject.add("lineItems", shopifyOrderJsonArray)
                orderObject.add("shopifyOrder", shopifyOrderObject)
                errorNode.add("order", orderObject)
                event.add("error", errorNode)
            }

            // The single event is wrapped in an array before it goes on the root, matching
            // trackCheckoutCreate's layout.
            events.add(event)
            rootJson.add("events", events)
            sendToDataDog(rootJson)
        } catch (e: Exception) {
            // Any exception while building the report is passed on here instead of reaching the
            // caller.
            exceptionReporter.report(e, true)
        }
    }

    // Posts the checkout event to DataDog from a background coroutine.
    private fun sendToDataDog(rootJson: JsonObject) {
        // Each call launches on a new scope tied to no lifecycle, so the send can finish after the
        // caller is gone. A failed send goes to exceptionReporter, as the callers' try blocks don't
        // reach inside the launch.
        CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, e -> exceptionReporter.report(e, true) }).launch {
            // A Retrofit service is created on every send, on the IO dispatcher rather than the
            // caller's thread.
            val api = RetrofitClient.dataDogRetrofit().create(DataDogApiInterface::class.java)
            // Tags are read when the coroutine runs, which may be after the report was built.
            val ddTags = DataDogUtils.getTags()
            // The same rootJson object built by the caller is sent. It is not changed after
            // launch, since the caller's code ends at this call.
            api.trackDataDogCheckout(ddTags, rootJson)
        }
    }
}
