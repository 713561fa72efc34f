/*
 * Holds a total count together with a list of Item values.
 */
package com.pelmerio.mdm.db.entities

data class Android(val total: Int, val items: List<Item>)
