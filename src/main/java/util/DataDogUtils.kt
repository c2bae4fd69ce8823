/*
 * Reads the property on every call; if it is unset, the result is an empty string.
 */
package util

object DataDogUtils {
    // The ddtags value, comma-separated key:value pairs, from the datadog.tags setting.
    fun getTags(): String = System.getProperty("datadog.tags", "")
}
