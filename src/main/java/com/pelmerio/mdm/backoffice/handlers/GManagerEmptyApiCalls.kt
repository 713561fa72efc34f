/*
 * Declares an empty singleton object with no members or state.
 */
package com.pelmerio.mdm.backoffice.handlers

object GManagerEmptyApiCalls
