/*
 * Draws a filled circle in one fixed color, centered in the draw area, with a 24dp radius
 * converted to pixels.
 */
package com.pelmerio.mdm.ui.screens.setup

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

val FunctionModeCircleDrawer: (DrawScope) -> Unit = { scope ->
    scope.drawCircle(Color(0xFF536DFE), with(scope) { 24.dp.toPx() })
}
