// Does the app's part for one checkout mutation: reads an order and a Storefront API response body,
// reports them with CheckoutEventReporter, then waits for the background send before it exits.
// Usage: create|replace <order.json> <response.json>
package example

import app.analytics.CheckoutEventReporter
import com.google.gson.Gson
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.vajro.model.Order
import com.vajro.model.StoreConfig
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // Needs at least three arguments; with fewer, the destructuring throws before any file is
    // read.
    val (mutation, orderFile, responseFile) = args
    val order = Gson().fromJson(File(orderFile).readText(), Order::class.java)
    // These are global flags that the reporter reads while it builds the event, so they must be
    // set before tracking.
    StoreConfig.nativeCheckoutEnabled = true
    StoreConfig.guestCheckoutEnabled = true
    StoreConfig.autoApplyCouponEnabled = true
    // An unreadable or malformed response becomes a Failure carrying the exception's message,
    // which is reported as an error event instead of crashing the program.
    val result = try {
        GraphCallResult.Success(GraphResponse.parseMutation(File(responseFile).readText()))
    } catch (e: Exception) {
        GraphCallResult.Failure(GraphError(e.message, e))
    }
    val reporter = CheckoutEventReporter()
    when (mutation) {
        "create" -> reporter.trackCheckoutCreate(result, order, "example")
        "replace" -> reporter.trackLineItemsReplace(result, order, "example")
        else -> error("unknown mutation: $mutation")
    }
    // Gives the background send three seconds before exitProcess stops the JVM.
    Thread.sleep(3000)
    exitProcess(0)
}
