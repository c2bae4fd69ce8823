/*
 * Process-wide flags, false until set; a value one caller sets stays for every later reader, tests
 * included.
 */
package com.vajro.model

// The store's checkout settings, set by the app from its store configuration.
object StoreConfig {
    var swapMyShopifyDomain = false
    var nativeCheckoutEnabled = false
    var chromeCheckoutEnabled = false
    var guestCheckoutEnabled = false
    var autoApplyCouponEnabled = false
}
