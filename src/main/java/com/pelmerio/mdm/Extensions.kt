/*
 * Gathers standalone helpers: tinting every layer of a Lottie animation with the accent colour,
 * walking an accessibility node tree to report matching nodes, pointing an OkHttp builder's TLS at
 * the platform's default trust store, and mapping destination objects to navigation actions or
 * routes. The functions share no state and need no call order; each works only on its receiver and
 * arguments.
 */
package com.pelmerio.mdm

import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.view.ViewGroup

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.navOptions

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.google.android.material.tabs.TabLayout
import com.pelmerio.mdm.backoffice.Account
import com.pelmerio.mdm.backoffice.Common
import com.pelmerio.mdm.backoffice.Dashboard
import com.pelmerio.mdm.backoffice.Error
import com.pelmerio.mdm.backoffice.NavFlow
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.backoffice.Update
import com.pelmerio.mdm.meshimer.R

import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/**
 * Replaces the animation's own colours with the theme accent colour as a colour filter.
 */
fun LottieAnimationView.changeLayersColor() {
    // One filter is built up front and returned from every callback, so none is allocated per
    // invocation.
    val filter = SimpleColorFilter(
        ContextCompat.getColor(
            context,
            R.color.colorAccent
        )
    )
    // The "**" key path matches content at any depth, so nested layers are tinted too.
    addValueCallback(
        KeyPath("**"),
        LottieProperty.COLOR_FILTER
    ) {
        return@addValueCallback filter
    }
}

/**
 * Walks the children of this node, descending into layout containers, and calls [onExposed]
 * for every child whose class name is listed in [classNamesToBeExposed].
 */
fun AccessibilityNodeInfo.exposeChildren(
    classNamesToBeExposed: List<String>,
    onExposed: (AccessibilityNodeInfo) -> Unit
) {
    repeat(childCount) { i ->
        val child = getChild(i)

        // Containers are matched by exact fully qualified class name, so a subclass such as a
        // custom layout is not descended into and is reported only if its own name is listed. Null
        // children and children without a class name are skipped.
        if (child?.className != null && arrayOf(
                LinearLayout::class.qualifiedName,
                LinearLayoutCompat::class.qualifiedName,
                FrameLayout::class.qualifiedName,
                RelativeLayout::class.qualifiedName,
                TabLayout::class.qualifiedName,
                ScrollView::class.qualifiedName,
                ConstraintLayout::class.qualifiedName,
                ViewGroup::class.qualifiedName
            ).contains(child.className)
        ) {
            // This branch is checked first, so a container is never passed to onExposed even when
            // its name is in classNamesToBeExposed.
            child.exposeChildren(
                classNamesToBeExposed,
                onExposed
            )
        } else if (child?.className != null && child.className in classNamesToBeExposed) {
            onExposed(child)
        }
    }
}

/**
 * Makes the client verify servers against the platform's default trust store.
 */
fun OkHttpClient.Builder.useSystemTrustManager() {
    val trustManagerFactory = TrustManagerFactory.getInstance(
        TrustManagerFactory.getDefaultAlgorithm()
    ).apply {
        // A null KeyStore makes the factory load the system's default trusted certificates.
        init(null as KeyStore?)
    }
    // first() throws NoSuchElementException if the factory yields no X509TrustManager; OkHttp
    // needs one alongside the socket factory.
    val defaultTrustManager = trustManagerFactory.trustManagers
        .filterIsInstance<X509TrustManager>()
        .first()

    // No key managers are given, so no client certificate is offered.
    val socketFactory = SSLContext.getInstance("TLS").apply {
        val trustManagers = arrayOf<TrustManager>(defaultTrustManager)
        init(null, trustManagers, SecureRandom())
    }.socketFactory

    // The same trust manager is passed again so OkHttp's certificate checks match the socket
    // factory's.
    sslSocketFactory(socketFactory, defaultTrustManager)
}

/**
 * Dispatches on the exact destination object; with no else branch, any unlisted value, including
 * other types, does nothing. Action-ID cases need the current destination to own that action,
 * otherwise NavController throws IllegalArgumentException.
 */
fun NavController.navigateTo(destination: Any) {
    when (destination) {
        NavFlow.Setup -> navigate(
            R.id.action_initFragment_to_nav_flow_setup
        )

        Error.Network ->
            navigate(Error.Network.value)

        Error.NotSupported ->
            navigate(Error.NotSupported.value)

        Onboarding.Privacy ->
            navigate(Onboarding.Privacy.value)

        Onboarding.DevAdmin ->
            navigate(
                R.id.action_fragmentSetupPrivacy_to_fragmentSetupDevAdmin
            )

        Onboarding.FunctionMode ->
            navigate(
                R.id.action_fragmentSetupDevAdmin_to_fragmentSetupFunctionMode
            )

        Onboarding.SDKLg ->
            navigate(R.id.action_setupFragmentFunctionMode_to_fragmentSetupApiLG)

        Onboarding.SDKGoog ->
            navigate(R.id.action_setupFragmentFunctionMode_to_fragmentSetupApiGoogle)

        Onboarding.SDKSam ->
            navigate(R.id.action_setupFragmentFunctionMode_to_fragmentSetupKnoxPermission)

        Onboarding.LocationKnox ->
            navigate(R.id.action_fragmentSetupKnoxPermission_to_fragmentSetupLocation)

        Onboarding.AllFilesAccessKnox ->
            navigate(R.id.action_fragmentSetupKnoxPermission_to_setupFragmentAllFilesAccess)

        Onboarding.LocationGoogle ->
            navigate(R.id.action_setupFragmentApiGoogle_to_fragmentSetupLocation)

        Onboarding.AllFilesAccessGoogle ->
            navigate(R.id.action_fragmentSetupApiGoogle_to_setupFragmentAllFilesAccess)

        Onboarding.LocationLG ->
            navigate(R.id.action_setupFragmentApiLG_to_fragmentSetupLocation)

        Onboarding.AllFilesAccessLG ->
            navigate(R.id.action_fragmentSetupApiLG_to_setupFragmentAllFilesAccess)

        // A global action, so it works from any screen in the graph, unlike the screen-to-screen
        // actions around it.
        Onboarding.PermissionRules ->
            navigate(R.id.action_global_fragmentSetupSetRules)

        Onboarding.LocationRules ->
            navigate(R.id.action_fragmentSetupLocation_to_fragmentSetupSetRules)

        Onboarding.AllFilesAccessLocation ->
            navigate(R.id.action_setupFragmentAllFilesAccess_to_fragmentSetupLocation)

        // The dashboard replaces the whole back stack (init or setup screens)
        Dashboard.Main ->
            navigate(Dashboard.Main.value, navOptions { popUpTo(graph.id) { inclusive = true } })

        Dashboard.Captive ->
            navigate(Dashboard.Captive.value)

        Dashboard.Support ->
            navigate(Dashboard.Support.value)

        Dashboard.Status ->
            navigate(Dashboard.Status.value)

        Dashboard.Debug ->
            navigate(R.id.action_dashboardFragmentOptions_to_dashboardFragmentDebugScreen)

        Update.Check ->
            navigate(Update.Check.value)

        // The !! throws NullPointerException if Login has no value.
        Account.Login ->
            navigate(Account.Login.value!!)

        Account.Manage ->
            navigate(R.id.action_dashboardFragmentMyAccount_to_dashboardFragmentManageAccount)

        // Pops back one destination instead of moving forward.
        Common.Calabria ->
            navigateUp()
    }
}

/** All-files access is still to be granted (Android 11+ without MANAGE_EXTERNAL_STORAGE). */
fun android.content.Context.needsFileAccess(): Boolean =
    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && !android.os.Environment.isExternalStorageManager()
