/*
 * Points the DataDog client at one MockWebServer through system properties and checks, request by
 * request, what CheckoutEventReporter posts for each mutation outcome. Posts are sent in the
 * background, so tests wait for them with takeRequest and a timeout. The companion's answer sets
 * the status for every request, and reportsDuring hooks the ExceptionReporter logger to see
 * failures the reporter catches. All requests queue on the one server, so a test must take every
 * post it causes, or the next test reads it.
 */
package app.analytics

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.vajro.model.Order
import com.vajro.model.OrderedItem
import com.vajro.model.StoreConfig
import com.vajro.robin.kotlin.ExceptionReporter
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import retrofit2.HttpException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class CheckoutEventReporterTest {
    private val reporter = CheckoutEventReporter()
    /**
     * One item at 39.5 with option string "M / Blue"; the assertions find these values again as
     * sellingPrice, variantTitle and title.
     */
    private val order = Order(listOf(OrderedItem("Linen Shirt", 2, "M / Blue", 39.5)))

    companion object {
        // The status the intake answers with.
        @Volatile private var answer = 202

        // One intake for the class, so that no test stops it while an earlier send is answered.
        private val intake = MockWebServer().apply {
            // A dispatcher instead of queued responses, so every post, however many, gets whatever
            // status answer holds at that moment.
            dispatcher = object : Dispatcher() {
                // Runs on the server's thread, which is why answer is volatile: a change made by a
                // test must be seen here.
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(answer)
            }
        }

        @JvmStatic
        @BeforeAll
        fun pointAtIntake() {
            intake.start()
            // url("/") ends in a slash, as Retrofit requires of a base URL; posts then arrive at
            // /api/v2/logs on this server.
            System.setProperty("datadog.url", intake.url("/").toString())
            System.setProperty("datadog.apiKey", "test-key")
            System.setProperty("datadog.tags", "env:test,service:checkout")
        }

        @JvmStatic
        @AfterAll
        fun stopIntake() = intake.shutdown()
    }

    /**
     * Wraps the parsed body as a Success, so GraphQL errors in the body still arrive as a
     * successful call.
     */
    private fun response(body: String) = GraphCallResult.Success(GraphResponse.parseMutation(body))

    // Runs block while collecting what exceptionReporter logs.
    private fun reportsDuring(block: (LinkedBlockingQueue<LogRecord>) -> Unit) {
        // A blocking queue, because records are published from whichever thread reports, and poll
        // can wait for a failure in the background send.
        val reported = LinkedBlockingQueue<LogRecord>()
        // java.util.logging returns the logger already created under this name, the one
        // ExceptionReporter writes to, so the handler sees its records.
        val logger = Logger.getLogger(ExceptionReporter::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { reported += record }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        try {
            block(reported)
        } finally {
            // Removed even when the block fails, so reports from later tests don't land in this
            // queue.
            logger.removeHandler(handler)
        }
    }

    // The event of the next post to the intake, with the body it came in.
    private fun posted(): Pair<JsonObject, JsonObject> {
        // Waits because sends happen in the background; if none arrives within five seconds, !!
        // fails the test.
        val request = intake.takeRequest(5, TimeUnit.SECONDS)!!
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        return body to body.getAsJsonArray("events")[0].asJsonObject
    }

    @Test
    fun `trackCheckoutCreate posts the created checkout with the store flags and tags`() {
        StoreConfig.guestCheckoutEnabled = true
        reporter.trackCheckoutCreate(
            response("""{"data": {"checkoutCreate": {"checkout": {"id": "gid://shopify/Checkout/1",
                "webUrl": "https://shop/c/1", "totalPriceV2": {"amount": "79.0"}, "currencyCode": "USD"},
                "checkoutUserErrors": []}}}"""),
            order, "cart"
        )
        val request = intake.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v2/logs", request.requestUrl!!.encodedPath)
        assertEquals("env:test,service:checkout", request.requestUrl!!.queryParameter("ddtags"))
        assertEquals("test-key", request.getHeader("DD-API-KEY"))
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("completed", body["checkoutstatus"].asString)
        val event = body.getAsJsonArray("events")[0].asJsonObject
        assertTrue(event["guestCheckoutEnabled"].asBoolean)
        assertFalse(event["isUpdateCheckout"].asBoolean)
        assertTrue(event["success"].asBoolean)
        val orderJson = event.getAsJsonObject("order")
        assertEquals(39.5, orderJson.getAsJsonObject("vajroOrder").getAsJsonArray("orderedItems")[0].asJsonObject["sellingPrice"].asDouble)
        val checkout = orderJson.getAsJsonObject("shopifyOrder")
        assertEquals("gid://shopify/Checkout/1", checkout["id"].asString)
        assertEquals("79.0", checkout["totalPrice"].asString)
        assertEquals("USD", checkout["currencyCode"].asString)
        // Line items come from the app's order, not from the response, which has none: the item's
        // optionString becomes variantTitle.
        assertEquals("M / Blue", checkout.getAsJsonArray("lineItems")[0].asJsonObject["variantTitle"].asString)

        // With no checkout in the response, the id is JSON null like the other fields.
        reporter.trackCheckoutCreate(response("""{"data": {"checkoutCreate": {"checkout": null}}}"""), order, "cart")
        val empty = posted().second.getAsJsonObject("order").getAsJsonObject("shopifyOrder")
        assertTrue(empty["id"].isJsonNull)
        // Still one line item, since line items are built from the order even when the checkout is
        // null.
        assertEquals(1, empty.getAsJsonArray("lineItems").size())

        // A send the intake refuses goes to exceptionReporter instead of escaping the coroutine.
        answer = 500
        // poll waits because the refusal only shows up once the background send gets its answer.
        reportsDuring { reported ->
            reporter.trackCheckoutCreate(response("""{"data": {"checkoutCreate": {"checkout": null}}}"""), order, "cart")
            // Retrofit throws HttpException for the 500 answer, and the log record carries it as
            // thrown.
            assertTrue(reported.poll(5, TimeUnit.SECONDS)!!.thrown is HttpException)
        }
        answer = 202
        // Takes the refused post off the queue so that the next test's posted() doesn't read it.
        intake.takeRequest(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun `trackLineItemsReplace posts the updated checkout`() {
        reporter.trackLineItemsReplace(
            response("""{"data": {"checkoutLineItemsReplace": {"checkout": {"id": "gid://shopify/Checkout/2",
                "email": "buyer@example.com"}, "userErrors": []}}}"""),
            order, "cart"
        )
        val (body, event) = posted()
        assertEquals("completed", body["checkoutstatus"].asString)
        assertTrue(event["isUpdateCheckout"].asBoolean)
        assertTrue(event["success"].asBoolean)
        val checkout = event.getAsJsonObject("order").getAsJsonObject("shopifyOrder")
        assertEquals("gid://shopify/Checkout/2", checkout["id"].asString)
        assertEquals("buyer@example.com", checkout["email"].asString)
        assertEquals("Linen Shirt", checkout.getAsJsonArray("lineItems")[0].asJsonObject["title"].asString)

        reporter.trackLineItemsReplace(response("""{"data": {"checkoutLineItemsReplace": {"checkout": null}}}"""), order, "cart")
        assertTrue(posted().second.getAsJsonObject("order").getAsJsonObject("shopifyOrder")["id"].isJsonNull)
    }

    @Test
    fun `the first user error of each mutation is reported instead of success`() {
        reporter.trackCheckoutCreate(
            response("""{"data": {"checkoutCreate": {"checkout": null, "checkoutUserErrors": [
                {"message": "Email is invalid", "code": "INVALID"}, {"message": "second", "code": "BLANK"}]}}}"""),
            order, "cart"
        )
        val (createBody, create) = posted()
        // A user error drops both checkoutstatus and success, whereas GraphQL errors set them to
        // failure and false.
        assertFalse(createBody.has("checkoutstatus"))
        assertFalse(create.has("success"))
        // Only the first user error is reported; "second" appears nowhere in the event.
        val createError = create.getAsJsonObject("userError")
        assertEquals("Email is invalid", createError["message"].asString)
        assertEquals("INVALID", createError["code"].asString)
        assertEquals("CheckoutUserError", createError["graphQlTypeName"].asString)
        // The user error carries the order too, with its one line item again taken from the app
        // order.
        assertEquals(1, createError.getAsJsonObject("order").getAsJsonObject("shopifyOrder").getAsJsonArray("lineItems").size())

        reporter.trackLineItemsReplace(
            response("""{"data": {"checkoutLineItemsReplace": {"checkout": null, "userErrors": [
                {"message": "Not enough in stock", "code": "NOT_ENOUGH_IN_STOCK"}]}}}"""),
            order, "cart"
        )
        val replaceError = posted().second.getAsJsonObject("userError")
        assertEquals("Not enough in stock", replaceError["message"].asString)
        assertEquals("NOT_ENOUGH_IN_STOCK", replaceError["code"].asString)
    }

    @Test
    fun `GraphQL errors win over the payload and report the first error`() {
        // The payload holds a checkout, but the top-level errors still decide the outcome.
        reporter.trackLineItemsReplace(
            response("""{"data": {"checkoutLineItemsReplace": {"checkout": {"id": "gid://shopify/Checkout/3"}}},
                "errors": [{"message": "Throttled", "line": 4, "column": 7}, {"message": "second"}]}"""),
            order, "cart"
        )
        val (body, event) = posted()
        assertEquals("failure", body["checkoutstatus"].asString)
        assertFalse(event["success"].asBoolean)
        // On errors, the order moves from the event into the error object.
        assertFalse(event.has("order"))
        val error = event.getAsJsonObject("error")
        assertEquals("Throttled", error["message"].asString)
        assertEquals(7, error["column"].asInt)
        assertEquals(4, error["line"].asInt)
        assertTrue(error.getAsJsonObject("order").has("vajroOrder"))

        reporter.trackCheckoutCreate(response("""{"data": null, "errors": [{"message": "Access denied"}]}"""), order, "cart")
        val (createBody, create) = posted()
        assertEquals("failure", createBody["checkoutstatus"].asString)
        assertEquals("Access denied", create.getAsJsonObject("error")["message"].asString)
    }

    @Test
    fun `a failed call reports its message without a status`() {
        // A call that never got a response reports no status and no success, only the GraphError's
        // message.
        reporter.trackCheckoutCreate(GraphCallResult.Failure(GraphError("timeout")), order, "cart")
        val (body, event) = posted()
        assertFalse(body.has("checkoutstatus"))
        assertFalse(event.has("success"))
        val error = event.getAsJsonObject("error")
        assertEquals("timeout", error["message"].asString)
        // The failed call's error still carries the order, with the line item built from it.
        assertEquals(1, error.getAsJsonObject("order").getAsJsonObject("shopifyOrder").getAsJsonArray("lineItems").size())

        reporter.trackLineItemsReplace(GraphCallResult.Failure(GraphError("offline")), order, "cart")
        assertEquals("offline", posted().second.getAsJsonObject("error")["message"].asString)
    }

    @Test
    fun `an exception while building the event goes to exceptionReporter and nothing is posted`() {
        reportsDuring { reported ->
            val unpriced = Order(listOf(OrderedItem("Linen Shirt", 1, "M", Double.NaN)))
            reporter.trackCheckoutCreate(response("""{"data": {"checkoutCreate": {}}}"""), unpriced, "cart")
            reporter.trackLineItemsReplace(response("""{"data": {"checkoutLineItemsReplace": {}}}"""), unpriced, "cart")
            // Counted without waiting, so both exceptions must already be reported by the time
            // each call returns.
            assertEquals(2, reported.size)
            assertTrue(reported.all { it.thrown is IllegalArgumentException })
        }
        // Building failed before any send, so the intake gets nothing.
        assertNull(intake.takeRequest(1, TimeUnit.SECONDS))
    }
}
