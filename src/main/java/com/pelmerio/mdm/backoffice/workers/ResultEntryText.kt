/*
 * Formats one package-to-allowed entry as a line, such as "Package: a - isAllowed: true".
 */
package com.pelmerio.mdm.backoffice.workers

internal val resultEntryText: (Map.Entry<String, Boolean>) -> String = { (key, value) ->
    "Package: $key - isAllowed: $value"
}
