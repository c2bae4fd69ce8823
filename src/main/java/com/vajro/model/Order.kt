/*
 * All constructor parameters have defaults, so Gson builds these through the no-arg constructor
 * and absent JSON fields keep their defaults.
 */
package com.vajro.model

// The app's order as it goes to checkout; CheckoutEventReporter serialises it whole with Gson.
class Order(
    var orderedItems: List<OrderedItem> = emptyList()
)

class OrderedItem(
    var name: String? = null,
    var quantity: Int = 0,
    var optionString: String? = null,
    var sellingPrice: Double = 0.0
)
