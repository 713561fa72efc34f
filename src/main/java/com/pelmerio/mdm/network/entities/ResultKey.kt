/*
 * Wraps a list of strings under one property named result.
 */
package com.pelmerio.mdm.network.entities

data class ResultKey(val result: List<String>)
