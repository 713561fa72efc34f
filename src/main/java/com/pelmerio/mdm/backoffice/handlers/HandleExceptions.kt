package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.backoffice.LLog

/** Logs the message with the cause appended, and the stack trace of the error. */
fun handleExceptions(tag: String, sb: StringBuilder, cause: Throwable?, e: Exception) {
    sb.append(cause)
    LLog.E(tag, sb.toString())
    e.printStackTrace()
}
