/*
 * Shows a web page for one app package in a WebView, configured from the fragment arguments that
 * onCreate reads into fields. onViewCreated sets up the WebView: it enables JavaScript and DOM
 * storage, installs a chrome client and a web client that mostly log, and maps the Back key to web
 * history and then to navigation. It then appends an optional user-agent suffix and loads either
 * the forced URL or the Play Store details page for the package. The user agent is changed before
 * the first loadUrl, so the first request already carries it. A main-looper handler lets the
 * callbacks log the user agent from the UI thread.
 */
package com.pelmerio.mdm.ui.screens.dashboard.gplaywebview

import android.annotation.SuppressLint
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation.findNavController

import com.pelmerio.mdm.meshimer.databinding.FragmentGPlayWebViewBinding

/**
 * Fragment showing the Google Play page of a single app in a WebView.
 */
class GPlayWebViewFragment : Fragment() {
    /**
     * Stays null when the argument is missing, and the title and default URL then contain the text
     * "null".
     */
    private var appPackageName : String? = null
    private var customUA : String? = null
    /**
     * Passed to loadUrl after each finished page, so it runs as script only when it is a
     * javascript: URL.
     */
    private var jsCode : String? = null
    /**
     * When non-empty, loaded instead of the package details URL.
     */
    private var forceUrl : String? = null
    private lateinit var binding : FragmentGPlayWebViewBinding
    /**
     * Created in onViewCreated; shouldInterceptRequest runs on a background thread, so callbacks
     * post here to read WebView settings on the UI thread.
     */
    private var uiHandler : Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            appPackageName = it.getString(ARG_PACKAGE_NAME)
            // A missing key leaves the field null, as with the one-argument getString.
            customUA = it.getString(ARG_CUSTOM_UA, null)
            jsCode = it.getString(ARG_JAVASCRIPT_CODE, null)
            forceUrl = it.getString(ARG_FORCE_URL, null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentGPlayWebViewBinding.inflate(inflater, container, false)
        // Sets the lateinit binding that onViewCreated relies on.
        return binding.root;
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        uiHandler = Handler(Looper.getMainLooper())
        (activity as AppCompatActivity).title = "GPlay : $appPackageName"

        val webView = binding.webview

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The setting exists only from API 26 (O), hence the version check.
            webView.settings.safeBrowsingEnabled = false
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d("GPlayWV", "M:: ${consoleMessage?.message()}" )
                // Returning true marks the message as handled after logging it.
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                Log.d("GPlayWV", "shouldOverrideUrlLoading: ${request?.url}")
                uiHandler?.post {
                    Log.d("GPlayWV", "UA: (1) ${webView.settings.userAgentString}")
                }
                return if (request?.url?.toString()?.startsWith("intent://") == true) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest? ): WebResourceResponse? {
                Log.d("GPlayWV", "shouldInterceptRequest: ${request?.url}")
                uiHandler?.post {
                    Log.d("GPlayWV", "UA: (2) ${webView.settings.userAgentString}")
                }
                // The default returns null, so the WebView fetches the resource itself.
                return super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // WebResourceError.description is available only from API 23 (M); older versions
                // log the object itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e("GPlayWV", "Err: ${error?.description}")
                } else {
                    Log.e("GPlayWV", "Err: $error")
                }
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                Log.e("GPlayWV", "HTTP Err: [${errorResponse?.statusCode}] ${errorResponse?.reasonPhrase}")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
                Log.e("GPlayWV", "HTTP Auth Err: host=$host realm=$realm")
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.e("GPlayWV", "SSL Err: ${error?.toString()}")
                super.onReceivedSslError(view, handler, error)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d("GPlayWV", "onPageFinished: $url" )

                // call javascript code on load completion to take necessary actions
                jsCode?.let {
                    if (it.isNotEmpty()) {
                        Log.i("GPlayWV", "onPageFinished: running custom JS" )
                        view?.loadUrl(it.trim())
                    }
                }

                uiHandler?.post {
                    Log.d("GPlayWV", "UA: (3) ${webView.settings.userAgentString}")
                }
            }

            override fun onReceivedLoginRequest(
                view: WebView?,
                realm: String?,
                account: String?,
                args: String?
            ) {
                Log.e("GPlayWV", "Autologin Err: realm=$realm account=$account args=$args")
                super.onReceivedLoginRequest(view, realm, account, args)
            }


            override fun onFormResubmission(
                view: WebView?,
                dontResend: Message?,
                resend: Message?
            ) {
                Log.d("GPlayWV", "onFormResubmission resend=${resend?.data} dontResend=${dontResend?.data}")
                uiHandler?.post {
                    Log.d("GPlayWV", "UA: (4) ${webView.settings.userAgentString}")
                }
                super.onFormResubmission(view, dontResend, resend)
            }

        }

        // On Back key-up, steps back through WebView history, or navigates up when there is none;
        // key-down and other keys return false so default handling still runs.
        webView.setOnKeyListener { _,keyCode,event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (webView.canGoBack()) {
                    webView.goBack()
                    true
                } else {
                    findNavController(webView).navigateUp()
                    true
                }
            } else false
        }

        // set custom user agent if specified
        customUA?.let {
            if (it.isNotEmpty()) {
                // Adds to the existing user agent with one separating space: "Foo" becomes
                // "<default> Foo", while " Foo" is appended as given.
                webView.settings.userAgentString += if (!it.startsWith(" ")) " $it" else it
            }
        }

        // load final URL.
        forceUrl?.let {
            if (it.isNotEmpty()) {
                webView.loadUrl(it)
                // The return skips the default store URL below.
                return
            }
        }

        // For package com.example.app this loads ...details?id=com.example.app; the name is
        // inserted without URL encoding.
        webView.loadUrl("https://play.google.com/store/apps/details?id=$appPackageName")
    }

    /**
     * Bundle keys a caller sets in the fragment's arguments; onCreate reads all four.
     */
    companion object {
        const val ARG_PACKAGE_NAME = "package_name"
        const val ARG_CUSTOM_UA = "custom_ua"
        const val ARG_JAVASCRIPT_CODE = "js_code"
        const val ARG_FORCE_URL = "force_url"
    }
}
