/*
 * Three filter choices for the apps list; no behaviour is attached here.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

enum class AppsFilter { BLOCK_ALLOWED, ALLOW_BLOCKED, ALLOW_CONFIGURATIVE_FIRST }
