/*
 * Hosts the app's web screen and routes its navigation. onCreate stacks the splash, login and web
 * fragments in one container, all hidden, observes appStateViewModel, binds a Custom Tabs service
 * and registers two result launchers. onWebViewCreated then configures the WebView and subscribes
 * it to urlSubject, so every URL pushed there later (login button, deep-link redirects, the login
 * fallback) is loaded. handleUri keeps whitelisted pages inside, hands tel, mailto and unknown
 * links to other apps, and sends authorize and end-session URLs to a Custom Tab, or to the WebView
 * when Chrome is missing. Custom Tab events, deep links and lifecycle callbacks feed back into the
 * shared flags and the app state.
 */
package com.calritra.electricity.ui

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit

import com.google.firebase.messaging.FirebaseMessaging
import com.calritra.electricity.services.MyFirebaseService
import com.calritra.electricity.ui.fragments.LoginFragment
import com.calritra.electricity.ui.fragments.SplashFragment
import com.calritra.electricity.ui.fragments.WebViewFragment
import com.calritra.electricity.ui.web.WebViewModel
import com.calritra.electricity.util.PushNotificationSerializer
import com.calritra.electricity.util.WebkitCookieManager

import io.enode.link.LinkKit
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.CompositeDisposable

import java.io.File

import min.ge.energi.R

import okhttp3.OkHttpClient

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

/**
 * Implements the three fragment listener interfaces, so the login and web fragments call back into
 * this activity once their views exist or the button is pressed.
 */
class MainActivity : FragmentActivity(), WebViewFragment.WebViewCreatedListener, LoginFragment.LoginButtonClickedListener, LoginFragment.LoginFragmentCreatedListener {
    val logTag = "PCAPP"

    /**
     * App state LiveData, written from page callbacks, Custom Tab events, onNewIntent and
     * launchTab, and observed by the AppStateObserver registered in onCreate.
     */
    val appStateViewModel: AppStateViewModel by viewModels()

    lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    private var customTabsSession: CustomTabsSession? = null

    var downloadRequest: DownloadManager.Request? = null
    /**
     * A download waiting on the storage permission; requestPermissionLauncher runs it on grant and
     * clears it in either case.
     */
    var pendingDownload: (() -> Unit)? = null
    /**
     * Set in onCreate, onPause and onStop; onResume compares it against a 15-minute limit.
     */
    private var lastPauseTime: Long = 0

    private val fcmTokenStoreName = "fcmtokenstore"
    val fcmTokenKey = "fcmtoken"

    private val webViewModel: WebViewModel by viewModel<WebViewModel>()

    lateinit var preferences: SharedPreferences
    var isTokenRegistered = false

    private val cookieManager = CookieManager.getInstance()

    lateinit var httpClient: OkHttpClient

    /**
     * The completion receiver acts only on broadcasts whose download id equals this value.
     */
    var downloadId: Long = 0
    private lateinit var webView: WebView
    private var customTabsClient: CustomTabsClient? = null
    /** Held only while bound, so onDestroy can unbind it. */
    private var customTabsConnection: CustomTabsServiceConnection? = null
    /**
     * A BehaviorSubject replays its latest value, so a URL pushed before onWebViewCreated
     * subscribes is still loaded once the subscription starts.
     */
    val urlSubject = BehaviorSubject.create<String>()
    private val disposables = CompositeDisposable()
    /**
     * Launch extras kept from onWebViewCreated until the push landing page finishes, then passed
     * to handlePushMessage and cleared.
     */
    private var pendingPushExtras: Bundle? = null
    var callbackUri: String? = null
    /**
     * The last URL opened in a Custom Tab; onRestart reopens it, and an app page starting in
     * WEBVIEW state clears it.
     */
    private var pendingTabUri: Uri? = null
    /**
     * Set when the access_denied page finishes; the next authorize URL then switches the state to
     * LOGIN. An app page starting in WEBVIEW state resets it.
     */
    private var showLoginScreen: Boolean = false
    /**
     * Result of the Chrome check in onCreate; decides whether login URLs go to a Custom Tab or
     * stay in the WebView.
     */
    private var chromeAvailable: Boolean = true
    /**
     * Limits the delayed task to one post until it runs, a page start cancels it or onStop.
     */
    var splashScheduled = false

    lateinit var resultLauncher: ActivityResultLauncher<Intent>

    private val handler = Handler(Looper.getMainLooper())
    private val hideSplashTask = MainActivityTask(this, 0)

    val webViewFragment = WebViewFragment()
    val loginFragment = LoginFragment()
    val splashFragment = SplashFragment()

    /**
     * signedInViaGe is set by a signin-ge deep link and stops TAB_HIDDEN from switching to LOGIN.
     * linkingAccount, set when a link-user URL is seen, suppresses both TAB_SHOWN and TAB_HIDDEN.
     */
    var signedInViaGe = false
    var linkingAccount = false
    /**
     * True after onCreate and on TAB_SHOWN when not linking; false once an app page finishes
     * loading.
     */
    var shouldShowSplash = false

    override fun showVersionLabel(view: TextView) {
        view.text = "Versjon: 3.1.3 (1312)"
    }

    /*
    Receive a listener call from the LoginFragment instance
     */
    override fun onLoginButtonClicked() {
        urlSubject.onNext("https://app.powerco.example")
    }

    override fun onWebViewCreated(webView: WebView) {
        this.webView = webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true);
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        val baseUserAgent = System.getProperty("http.agent")
        // The platform agent with the app tag and version appended, for example "<http.agent>
        // PowerCo Min Side Android/3.1.3".
        val agent = "$baseUserAgent PowerCo Min Side Android/3.1.3"
        webView.settings.userAgentString = agent
        // The same CookieManager is wrapped for OkHttp in onCreate, so requests from httpClient
        // carry the WebView's cookies.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        cookieManager.setAcceptCookie(true)

        // The receiver reacts to the DownloadManager completion broadcast: it queries the matching
        // download and opens the file if the status is successful.
        webView.setDownloadListener(DownloadStartListener(
                this,
                object : BroadcastReceiver() {

                    override fun onReceive(context: Context?, intent: Intent?) {
                        val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                        // A missing extra yields -1, which does not match any real download id, so
                        // unrelated broadcasts are ignored.
                        if (id != null && id == downloadId && context != null) {
                            val downloadManager =
                                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            val downloadQuery = DownloadManager.Query()
                            downloadQuery.setFilterById(id)
                            val cursor: Cursor = downloadManager.query(downloadQuery)
                            try {
                                // If the download record is gone, moveToFirst is false and nothing
                                // happens. A null column value assigned to the non-null String
                                // locals throws, and the catch turns that into the failure toast.
                                if (cursor.moveToFirst()) {
                                    val status: Int =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                    val localUriPath: String =
                                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                    val mediaType: String =
                                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
                                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        openDownloadedFile(context, Uri.parse(localUriPath), mediaType)
                                    }
                                }
                            } catch (ex: Exception) {
                                Timber.tag(logTag).d(ex, "NullPointerException")
                                Toast.makeText(
                                    context,
                                    getString(R.string.download_open_failed),
                                    Toast.LENGTH_LONG
                                ).show()
                            } finally {
                                // The cursor is closed on every path, including the exception
                                // path.
                                cursor.close()
                            }
                        }
                    }
                })
        )

        webView.webViewClient = object : WebViewClient() {
            // Returns false to let the WebView load the URL and true when the app handled it. The
            // order of checks matters: without Chrome, identity pages load inside first; link-user
            // URLs come before the whitelist, so a whitelisted host with that path still launches
            // LinkKit; anything unmatched ends in ACTION_VIEW.
            fun handleUri(uri: Uri?): Boolean {
                if (uri == null) {
                    return false
                }

                val urlTxt = uri.toString()
                Timber.tag(logTag).i("handleUri: $urlTxt")

                // Without Chrome, login pages load in the WebView itself, and a LOGIN state flips
                // to WEBVIEW so the web fragment shows them.
                if (!chromeAvailable && urlTxt.startsWith("https://id.powerco.example")) {
                    val appState =
                        appStateViewModel.state.value
                    if (appState == AppState.LOGIN) {
                        appStateViewModel.state.value = AppState.WEBVIEW
                    }

                    return false
                }

                if (urlTxt.contains("/app/linkuser/enode")) {
                    linkingAccount = true
                    // Example: "...?linkToken=abc&callbackUri=xyz" gives linkToken "abc" and
                    // callbackUri "xyz". The token is empty when the value is empty, as in
                    // "linkToken=&...".
                    val linkToken = urlTxt.substringAfter("linkToken=").substringBefore("&")
                    callbackUri = urlTxt.substringAfter("callbackUri=").substringBefore("&")

                    if (linkToken.isNotEmpty()) {
                        Timber.tag(logTag).i("Launching LinkKit")

                        val intent = Intent(this@MainActivity, LinkKit::class.java)
                        intent.putExtra("LinkToken", linkToken)
                        // The LinkKit result is delivered to the LinkAndTokenListener passed to
                        // resultLauncher in onCreate.
                        resultLauncher.launch(intent)
                    } else {
                        Timber.tag(logTag).i("enode - linkToken is empty")
                    }
                    // Returns true even when the token is empty, so the WebView never loads the
                    // link-user URL itself.
                    return true
                }

                // Matching uses contains, so a whitelisted string anywhere in the URL, including
                // its query, keeps the page inside the WebView.
                for (url in webViewModel.whitelistedUrls) {
                    if (urlTxt.contains(url)) {
                        // Inside of this webview, let it load the url
                        return false
                    }
                }

                if (urlTxt.startsWith("tel:")) {
                    startOtherApp(Intent(Intent.ACTION_DIAL, uri))
                    return true
                }

                if (urlTxt.startsWith("mailto:")) {
                    startOtherApp(Intent(Intent.ACTION_SENDTO, uri))
                    return true
                }

                // Authorize requests that are not callbacks leave the WebView through launchTab,
                // which uses a Custom Tab or the in-WebView login fallback.
                if (urlTxt.contains("connect/authorize?") && !urlTxt.contains("callback")) {
                    Timber.tag(logTag).i("handleUri - login - url: $urlTxt")
                    Timber.tag(logTag).i("login")

                    if (showLoginScreen) {
                        Timber.tag(logTag).i("Should show login screen")
                        appStateViewModel.state.value = AppState.LOGIN
                    }

                    launchTab(Uri.parse(urlTxt))
                    return true
                }

                if (urlTxt.contains("connect/endsession")) {
                    Timber.tag(logTag).i("logout")
                    // The WebView is blanked before the end-session URL opens in the tab.
                    webView.loadUrl("about:blank")
                    launchTab(Uri.parse(urlTxt))
                    return true
                }

                val intent = Intent(Intent.ACTION_VIEW, uri)
                startOtherApp(intent)
                return true
            }

            // When no installed app handles the link, the WebView stays on its page.
            fun startOtherApp(intent: Intent) {
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Timber.tag(logTag).i("handleUri - no app for: ${intent.data}")
                }
            }

            override fun onPageFinished(view: WebView?, urlTxt: String?) {
                super.onPageFinished(view, urlTxt)
                Timber.tag(logTag).i("onPageFinished: ${urlTxt}")

                // The URL must match exactly; any extra query parameter does not set the flag.
                if (urlTxt == "https://app.powerco.example/error?error=access_denied") {
                    Timber.tag(logTag).i("accessDenied")
                    showLoginScreen = true
                }

                // Uses contains rather than startsWith. The 2 s task is posted at most once until
                // it runs or a page start cancels it.
                if (urlTxt?.contains("https://app.powerco.example") == true && !splashScheduled) {
                    splashScheduled = true
                    handler.postDelayed(hideSplashTask, 2_000)
                }

                // The early return skips both the state switch and the reset of the refresh
                // spinner below.
                if (urlTxt?.contains("pushnotifications/new") == true) {
                    handlePushMessage(pendingPushExtras)
                    pendingPushExtras = null
                    return
                }

                // Finishing any app page ends the splash phase and shows the web state.
                if (urlTxt!!.contains("https://app.powerco.example/")) {
                    shouldShowSplash = false
                    appStateViewModel.state.value = AppState.WEBVIEW
                }

                // Stops a pull-to-refresh spinner after each finished page that is not the push
                // landing page.
                webViewFragment.binding.swipeToRefresh.isRefreshing = false
            }

            override fun onPageStarted(view: WebView?, urlTxt: String?, favicon: Bitmap?) {
                super.onPageStarted(view, urlTxt, favicon)
                Timber.tag(logTag).i("onPageStarted: ${urlTxt}")

                // Cancels a pending task on every page start; the next finished app page posts it again.
                handler.removeCallbacks(hideSplashTask)
                splashScheduled = false

                if (urlTxt!!.contains("https://app.powerco.example/")) {
                    val appState =
                        appStateViewModel.state.value
                    // Only in WEBVIEW state: clears the pending tab and login flags, then posts a
                    // MainActivityTask with 1 after 500 ms on a new Handler. That task is a
                    // separate instance, so the removeCallbacks call above does not cancel it.
                    if (appState == AppState.WEBVIEW) {
                        Timber.tag(logTag).i("onPageStarted shouldShowSplash: $shouldShowSplash")
                        pendingTabUri = null
                        showLoginScreen = false
                        Handler(Looper.getMainLooper()).postDelayed(
                            MainActivityTask(this@MainActivity, 1),
                            500
                        )
                    }
                }
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                Timber.tag(logTag).i("shouldOverrideUrlLoading Build.VERSION_CODES.N")
                val uri = Uri.parse(request?.url.toString())
                // Both overloads funnel into handleUri, so newer and older WebView versions route
                // links the same way.
                return handleUri(uri)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, urlTxt: String?): Boolean {
                Timber.tag(logTag).i("shouldOverrideUrlLoading: ${urlTxt}")
                val uri = Uri.parse(urlTxt)
                return handleUri(uri)
            }
        }

        // Each pushed URL is loaded in the WebView; the elvis fallback loads the app base URL.
        disposables.add(urlSubject.subscribe { webView.loadUrl(it ?: "https://app.powerco.example") })
        Timber.tag(logTag).i("onWebViewCreated --> handlePushMessage")
        intent?.apply {
            val extras = getExtras()
            // Started from a notification, the activity loads the push landing page and returns.
            if (extras != null && extras.containsKey("notificationId")) {
                Timber.tag(logTag).i("onWebViewCreated - containsKey")
                // The activity was opened from a notification: its extras are kept, and the
                // landing page is loaded directly instead of going through urlSubject.
                pendingPushExtras = getIntent()?.getExtras()
                webView.loadUrl("https://app.powerco.example/pushnotifications/new")
                return
            }
        }

        // A normal start loads the app base URL.
        urlSubject.onNext("https://app.powerco.example")
    }

    /**
     * Ignores extras without notificationId. Otherwise it serializes the extras to JSON, stores
     * them in the current page's sessionStorage under "pushNotification", and loads the
     * notifications page. Exceptions are logged and swallowed. It is called from onPageFinished
     * for the landing page and from onNewIntent.
     */
    private fun handlePushMessage(extras: Bundle?) {
        Timber.tag(logTag).i("handlePushMessage")
        try {
            if (extras != null && extras.containsKey("notificationId")) {
                val payloadTxt = PushNotificationSerializer.bundleToJson(extras)
                Timber.tag(logTag).i("handlePushMessage: payload: ${payloadTxt}")
                // The JSON is inserted as a JavaScript literal, so JSON.stringify stores it as a
                // string.
                webView.evaluateJavascript(
                    "javascript:sessionStorage.setItem(\"pushNotification\",JSON.stringify($payloadTxt));",
                    null
                )
                webView.loadUrl("https://app.powerco.example/pushnotifications")
                Timber.tag(logTag).i("handlePushMessage finished")
            }
        } catch (ex: Exception) {
            Timber.tag(logTag).d(ex, "Exception in handlePushMessage")
        }
    }

    /**
     * When Chrome is available, it stores the URI in pendingTabUri for onRestart and opens it in a
     * Custom Tab on the current session, which is null until the service connects; a null URI
     * throws there. Without Chrome, it switches to LOGIN and loads the URI in the WebView through
     * urlSubject.
     */
    fun launchTab(uri: Uri?) {
        Timber.tag(logTag).i("launchTab url: $uri")
        if (chromeAvailable) {
            pendingTabUri = uri
            val intentBuilder = CustomTabsIntent.Builder(customTabsSession)
            intentBuilder.setShowTitle(true)
            val customTabsIntent = intentBuilder.build()
            customTabsIntent.intent.setData(uri!!)
            ContextCompat.startActivity(
                this@MainActivity,
                customTabsIntent.intent,
                customTabsIntent.startAnimationBundle
            )
        } else {
            appStateViewModel.state.value = AppState.LOGIN
            urlSubject.onNext(uri.toString())
        }
    }

    /**
     * file URIs are turned into content URIs under the given authority, and other schemes pass
     * through. The read-grant flag lets the viewer open the file, and having no viewer shows the
     * failure toast.
     */
    private fun openDownloadedFile(context: Context, uri: Uri, mimeType: String) {
        // file:// uris are handed out through the FileProvider
        val downloadedUri =
            if ("file" == uri.scheme) FileProvider.getUriForFile(this, "min.ge.energi.fileprovider", File(uri.path)) else uri
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(downloadedUri, mimeType)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, getString(R.string.download_open_failed), Toast.LENGTH_LONG)
                .show()
        }
    }

    /*
     * Intercept back pressed event
     * If webview can go back, call webview.goBack() otherwise use super.onBackPressed()
     */
    override fun onBackPressed() {
        // History is cleared on NAVIGATION_FINISHED, so after a tab login, back leaves the
        // activity instead of returning to earlier pages.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // region: Lifecycle Events
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.tag(logTag).i("onCreate")
        super.onCreate(savedInstanceState)

        var available: Boolean
        try {
            // Chrome counts as available only if it is installed and enabled; a missing package
            // gives false.
            this@MainActivity.packageManager.getPackageInfo("com.android.chrome", 0)
            val state =
                this@MainActivity.packageManager.getApplicationInfo("com.android.chrome", 0)
            available = state.enabled
        } catch (e: PackageManager.NameNotFoundException) {
            available = false
        }
        chromeAvailable = available

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed on API 26 and later before notifications can post on this channel id;
            // creating it again with the same id does not add a second channel.
            val channel = NotificationChannel(
                MyFirebaseService.DEFAULT_CHANNEL_ID,
                getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // The observer is registered before the state is set below, so it receives the initial
        // WEBVIEW value.
        appStateViewModel.state.observe(
            this,
            AppStateObserver(this)
        )

        setContentView(R.layout.activity_main)

        // All three fragments share one container and start hidden in a single transaction; which
        // one becomes visible is left to the state changes.
        supportFragmentManager.commit {
            add(
                R.id.container,
                splashFragment,
                null
            )
            add(
                R.id.container,
                loginFragment,
                null
            )
            add(
                R.id.container,
                webViewFragment,
                null
            )

            hide(loginFragment)
            hide(webViewFragment)
            hide(splashFragment)
        }

        // Fetches the messaging token asynchronously; LinkAndTokenListener gets the completed
        // task.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(
            LinkAndTokenListener(
                this
            )
        )

        appStateViewModel.state.value = AppState.WEBVIEW
        shouldShowSplash = true

        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient
            ) {
                customTabsClient = client
                try {
                    // A warmup failure is ignored, and the session is still created.
                    client.warmup(0L)
                } catch (e: RemoteException) {
                }

                val callback = object : CustomTabsCallback() {
                    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                        when (navigationEvent) {
                            NAVIGATION_STARTED -> {
                                Timber.tag(logTag).i("NAVIGATION_STARTED")
                            }
                            // When the tab finishes a navigation, the WebView's history is cleared
                            // and it is blanked; the following page arrives through an onNewIntent
                            // redirect.
                            NAVIGATION_FINISHED -> {
                                Timber.tag(logTag).i("NAVIGATION_FINISHED")
                                webView.clearHistory()
                                webView.loadUrl("about:blank")
                            }
                            NAVIGATION_FAILED -> {
                                Timber.tag(logTag).i("NAVIGATION_FAILED")
                            }
                            NAVIGATION_ABORTED -> {
                                Timber.tag(logTag).i("NAVIGATION_ABORTED")
                            }
                            TAB_SHOWN -> {
                                Timber.tag(logTag).i("TAB_SHOWN")
                                if (!linkingAccount) {
                                    shouldShowSplash = true
                                }
                            }
                            // Closing the tab returns to LOGIN unless a signin-ge deep link has
                            // arrived or an account link is in progress.
                            TAB_HIDDEN -> {
                                Timber.tag(logTag).i("TAB_HIDDEN")
                                if (!signedInViaGe && !linkingAccount) {
                                    appStateViewModel.state.value = AppState.LOGIN
                                }
                            }
                        }
                    }
                }
                customTabsSession = customTabsClient?.newSession(callback)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                customTabsClient = null
            }
        }

        val chromeTabPkg = "com.android.chrome"
        if (CustomTabsClient.bindCustomTabsService(this@MainActivity, chromeTabPkg, connection)) {
            customTabsConnection = connection
        }

        preferences = this@MainActivity.getSharedPreferences(
            fcmTokenStoreName,
            Context.MODE_PRIVATE
        )

        // OkHttp shares cookies with the WebView through the WebkitCookieManager wrapper around
        // the same CookieManager.
        httpClient = OkHttpClient().newBuilder()
            .cookieJar(WebkitCookieManager(cookieManager))
            .build()

        lastPauseTime = System.currentTimeMillis()

        // registerForActivityResult must be called before the activity is started, which is why
        // both launchers are registered in onCreate.
        // A download that waited for the storage permission is started once it is granted; a
        // refused one shows the download error.
        requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingDownload?.let {
                if (granted) it() else Toast.makeText(this, getString(R.string.download_error_message), Toast.LENGTH_SHORT).show()
            }
            pendingDownload = null
        }
        // The LinkKit activity result goes to a LinkAndTokenListener bound to this activity.
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), LinkAndTokenListener(this))
    }

    override fun onDestroy() {
        Timber.tag(logTag).i("onDestroy")
        super.onDestroy()
        // Unbinds only when binding succeeded, and flushes cookies to storage.
        customTabsConnection?.let { unbindService(it) }
        cookieManager.flush()
    }

    /*
     * Handles push notification extras and redirect urls delivered to this activity
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // With no data, this yields the literal string "null"; the check below returns then.
        val urlTxt = intent?.data.toString()
        Timber.tag(logTag).i("onNewIntent url: $urlTxt")

        intent?.apply {
            val extras: Bundle? = getExtras()
            if (extras != null) {
                // Any extras are passed on; handlePushMessage ignores those without
                // notificationId.
                handlePushMessage(extras)
            }
        }

        Timber.tag(logTag).i("handleNewIntentErrors url: $urlTxt")
        if (intent.data == null) {
            return
        }

        var redirectUri = "nogemin:"
        if (urlTxt.contains("signin-enode")) {
            Timber.tag(logTag).i("signin-enode")
            redirectUri = "nogemin:/"
        }
        // A signin-ge link marks the sign-in as done, so the later TAB_HIDDEN no longer switches
        // to LOGIN.
        if (urlTxt.contains("signin-ge")) {
            Timber.tag(logTag).i("signin-ge")
            signedInViaGe = true
            appStateViewModel.state.value = AppState.WEBVIEW
        }
        if (urlTxt.contains("signout-ge")) {
            Timber.tag(logTag).i("signout-ge")
            appStateViewModel.state.value = AppState.LOGIN
        }

        Timber.tag(logTag).i("handleRedirectUrl - scheme: $redirectUri")
        val redirectUrl = urlTxt.replace(redirectUri, "https://app.powerco.example")
        Timber.tag(logTag).i("handleRedirectUrl - url: $redirectUrl")
        // Accepts only the base itself or the base followed by "/" or "?"; a host that merely
        // starts with the base string is rejected.
        if (!isAppUrl(redirectUrl)) {
            Timber.tag(logTag).i("handleRedirectUrl - ignored url: $redirectUrl")
            return
        }
        urlSubject.onNext(redirectUrl)
    }

    private fun isAppUrl(url: String): Boolean {
        val base = "https://app.powerco.example"
        return url == base || url.startsWith("$base/") || url.startsWith("$base?")
    }

    override fun onPause() {
        Timber.tag(logTag).i("onPause")
        super.onPause()
        // Records the pause time and flushes cookies so they survive if the process is killed in
        // the background.
        lastPauseTime = System.currentTimeMillis()
        cookieManager.flush()
    }

    override fun onRestart() {
        Timber.tag(logTag).i("onRestart")
        super.onRestart()

        // Open the pending tab url again
        if (pendingTabUri != null) {
            // Coming back to the activity reopens the tab that was last launched, until an app
            // page in WEBVIEW state clears pendingTabUri.
            launchTab(pendingTabUri!!)
        }
    }

    override fun onResume() {
        Timber.tag(logTag).i("onResume")
        super.onResume()

        // Need to check if this page needs to reload
        val inactiveMinTime = (1000 * 60 * 15).toLong()
        val now = System.currentTimeMillis()

        if (now - lastPauseTime > inactiveMinTime) {
            webView.reload()
        }
    }

    override fun onStop() {
        Timber.tag(logTag).i("onStop")
        super.onStop()
        // Lets the next finished app page post the delayed task again after a restart.
        splashScheduled = false
        lastPauseTime = System.currentTimeMillis()
        cookieManager.flush()
    }
    // endregion
}
