package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

// Content type of each list item; all items share the default (null) type.
class AppsListItemsLambda(val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The lookup only checks bounds, so an out-of-range index throws.
        items.get(index)
        return null
    }
}
