/*
 * Logs caught exceptions at WARNING with their stack trace through the logger named after this
 * class; handlers added to that logger receive every report.
 */
package com.vajro.robin.kotlin

import java.util.logging.Level
import java.util.logging.Logger

// Takes the exceptions that the app catches but wants to know about, and logs them.
class ExceptionReporter {
    private val logger = Logger.getLogger(ExceptionReporter::class.java.name)

    fun report(e: Throwable, handled: Boolean) {
        logger.log(Level.WARNING, "Exception reported (handled: $handled)", e)
    }
}

val exceptionReporter = ExceptionReporter()
