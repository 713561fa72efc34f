package com.pelmerio.mdm.backoffice

/**
 * The wording is inverted: shouldEnable true logs DISABLE, and false logs ENABLE.
 */
fun logInternetProxyChange(shouldEnable: Boolean) {
    LLog.I(
        LLog.GetLogCategory(),
        "[enAC] Will ${if (shouldEnable) "DISABLE" else "ENABLE"} the internet connection via special proxy"
    )
}
