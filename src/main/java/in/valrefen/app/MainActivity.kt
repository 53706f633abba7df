/*
 * Hosts a full-screen WebView for the news site, sizes two spacer views to match the system bars,
 * and routes the page's Web Share calls to Android share sheets. After each page load, injected
 * JavaScript replaces navigator.share and navigator.canShare so they call the WebAppShare object
 * registered as "AndroidShare". Text shares build an intent on the UI thread. Image shares arrive
 * as base64, are decoded on a two-thread executor into a cache folder, exposed through a
 * FileProvider URI and handed to a chooser back on the UI thread. Downloads are queued with
 * DownloadManager only for one host, and the executor and WebView are released in onDestroy.
 */
package `in`.valrefen.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : Activity() {

    /**
     * Assigned in onCreate before any other use; onDestroy still checks isInitialized before
     * touching it.
     */
    private lateinit var webView: WebView

    private lateinit var rootLayout: LinearLayout

    /**
     * Height starts at zero and is set to the top system inset by the insets listener, so it shows
     * only once insets are known.
     */
    private lateinit var statusBarSpace: View

    /**
     * Height is set to the bottom system inset by the same listener that sizes the top spacer.
     */
    private lateinit var navigationBarSpace: View

    /**
     * Runs base64 decoding and file writes off the UI thread. Two threads let a second image share
     * start while one is still writing. Once onDestroy shuts it down, shareImage returns without
     * doing anything.
     */
    private val shareExecutor = Executors.newFixedThreadPool(2)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // =========================
        // SYSTEM BARS
        // =========================

        window.statusBarColor = Color.rgb(190, 0, 0)

        window.navigationBarColor = Color.BLACK

        // On API 30 and above the window draws behind the system bars, so the spacers must reserve
        // the bar areas themselves. On older versions the window keeps fitting the bars, and the
        // listener leaves the spacers at zero height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            window.setDecorFitsSystemWindows(false)
        }

        // =========================
        // ROOT
        // =========================

        rootLayout = LinearLayout(this)

        rootLayout.orientation = LinearLayout.VERTICAL

        rootLayout.setBackgroundColor(Color.BLACK)

        // =========================
        // STATUS BAR SPACE
        // =========================

        statusBarSpace = View(this)

        statusBarSpace.setBackgroundColor(
            Color.rgb(190, 0, 0)
        )

        // =========================
        // NAVIGATION BAR SPACE
        // =========================

        navigationBarSpace = View(this)

        navigationBarSpace.setBackgroundColor(
            Color.BLACK
        )

        // =========================
        // WEBVIEW
        // =========================

        webView = WebView(this)

        val settings = webView.settings

        // JavaScript is needed both by the site and by the share shim injected in onPageFinished;
        // DOM storage lets the site keep local storage between loads.
        settings.javaScriptEnabled = true

        settings.domStorageEnabled = true

        // LOAD_DEFAULT uses cached responses when their HTTP cache headers allow it and otherwise
        // goes to the network.
        settings.cacheMode =
            WebSettings.LOAD_DEFAULT

        settings.loadsImagesAutomatically = true

        // =========================
        // ANDROID SHARE BRIDGE
        // =========================

        webView.addJavascriptInterface(
            WebAppShare(),
            "AndroidShare"
        )

        // onPageFinished fires for every finished load, including reloads and back navigation, so
        // the shim is reinstalled on each new document. Scripts that call navigator.share before
        // the load finishes still see the original property.
        webView.webViewClient =

            object : WebViewClient() {

                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {

                    super.onPageFinished(view, url)

                    // The script returns early if the bridge is absent. share takes the first file
                    // whose type starts with image/, reads it as a data URL, keeps the part after
                    // the comma as base64, and calls shareImage with empty text and url. For
                    // example, with files [a.pdf, b.jpg (image/jpeg)] it picks b.jpg. With no
                    // image file it calls share, using the page URL when data.url is missing.
                    // canShare returns false only when files are given and none is an image.
                    // configurable:true lets the next injection redefine both properties.
                    view?.evaluateJavascript(

                        """
                    (function() {
                        try {
                            if (!window.AndroidShare) return;

                            Object.defineProperty(navigator, 'share', {
                                configurable: true,

                                value: function(data) {
                                    data = data || {};
                                    var files = data.files || [];

                                    if (files.length > 0) {
                                        var imageFile = files.find(function(file) {
                                            return file.type &&
                                                file.type.startsWith('image/');
                                        });

                                        if (imageFile) {
                                            return new Promise(function(resolve, reject) {
                                                var reader = new FileReader();

                                                reader.onload = function() {
                                                    try {
                                                        var dataUrl = reader.result;
                                                        var base64 = dataUrl.split(',')[1];

                                                        AndroidShare.shareImage(
    data.title || 'PRESS DESK',
    '',
    '',
    base64,
    imageFile.type || 'image/png',
    imageFile.name || 'press-desk.png'
);

                                                        resolve();
                                                    } catch(error) {
                                                        reject(error);
                                                    }
                                                };

                                                reader.onerror = function() {
                                                    reject(new Error('Image reading failed'));
                                                };

                                                reader.readAsDataURL(imageFile);
                                            });
                                        }
                                    }

                                    AndroidShare.share(
                                        data.title || 'PRESS DESK',
                                        data.text || '',
                                        data.url || window.location.href
                                    );

                                    return Promise.resolve();
                                }
                            });

                            Object.defineProperty(navigator, 'canShare', {
                                configurable: true,

                                value: function(data) {
                                    if (data && data.files && data.files.length > 0) {
                                        return data.files.some(function(file) {
                                            return file.type &&
                                                file.type.startsWith('image/');
                                        });
                                    }

                                    return true;
                                }
                            });

                        } catch(e) {
                            console.log('Share setup error:', e);
                        }
                    })();
                    """.trimIndent(),

                        null
                    )
                }
            }

        webView.webChromeClient = WebChromeClient()

        // Only the url and user agent are used; the content disposition, MIME type and length from
        // the page are ignored. An accepted link is always saved as an APK in the public Downloads
        // folder, whatever type the server declares.
        webView.setDownloadListener {
                url: String,
                userAgent: String?,
                _,
                _,
                _,
            ->
            try {

                val uri = Uri.parse(url)

                // This is an exact host comparison: a subdomain, another host, or a URL with no
                // host (null) falls through to the "Invalid download link" toast.
                if (uri.host == "pressdesk.example") {

                    val request =

                        DownloadManager.Request(
                            uri
                        )

                    request.setMimeType(
                        "application/vnd.android.package-archive"
                    )

                    // Sending the WebView's user agent makes the DownloadManager request identify
                    // itself the way the page's own requests do. It is skipped when null or empty.
                    if (
                        !userAgent.isNullOrEmpty()
                    ) {

                        request.addRequestHeader(
                            "User-Agent",
                            userAgent
                        )
                    }

                    request.setTitle(
                        "PRESS DESK"
                    )

                    request.setDescription(

                        "Downloading PRESS DESK App"
                    )

                    request.setNotificationVisibility(

                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )

                    // The file gets a fixed name in the public Downloads directory instead of the
                    // name the server suggests.
                    request.setDestinationInExternalPublicDir(

                        Environment.DIRECTORY_DOWNLOADS,

                        "press-desk.apk"
                    )

                    // Metered networks and roaming are both allowed, so the download does not wait
                    // for an unmetered connection.
                    request.setAllowedOverMetered(

                        true
                    )

                    request.setAllowedOverRoaming(

                        true
                    )

                    val downloadManager =

                        getSystemService(

                            DOWNLOAD_SERVICE
                        ) as DownloadManager

                    downloadManager.enqueue(
                        request
                    )

                    Toast.makeText(

                        this,

                        "APK Download Started",

                        Toast.LENGTH_SHORT

                    ).show()

                } else {

                    Toast.makeText(

                        this,

                        "Invalid download link",

                        Toast.LENGTH_LONG

                    ).show()
                }
            } catch (e: Exception) {

                // Any exception from parsing, building the request or enqueueing is logged, and
                // its message is shown to the user. For example, DownloadManager.Request rejects
                // URIs that are not http or https.
                Log.e(

                    "PRESS_DOWNLOAD",

                    "Download failed",

                    e
                )

                Toast.makeText(

                    this,

                    "Download failed: ${e.message}",

                    Toast.LENGTH_LONG

                ).show()
            }
        }

        // =========================
        // ADD VIEWS
        // =========================

        rootLayout.addView(

            statusBarSpace,

            LinearLayout.LayoutParams(

                LinearLayout.LayoutParams.MATCH_PARENT,

                0
            )
        )

        // A zero base height with weight 1 gives the WebView all the height left after the two
        // spacers, whose heights come from the insets.
        rootLayout.addView(

            webView,

            LinearLayout.LayoutParams(

                LinearLayout.LayoutParams.MATCH_PARENT,

                0,

                1f
            )
        )

        rootLayout.addView(

            navigationBarSpace,

            LinearLayout.LayoutParams(

                LinearLayout.LayoutParams.MATCH_PARENT,

                0
            )
        )

        // =========================
        // EXACT INSETS HANDLER
        // =========================

        rootLayout.setOnApplyWindowInsetsListener { view, insets ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // getInsets with several types returns the largest inset on each side. For
                // example, a 63 px status bar with an 80 px cutout gives top = 80, so the page
                // never sits under a notch.
                val systemInsets =

                    insets.getInsets(

                        WindowInsets.Type.statusBars() or

                                WindowInsets.Type.navigationBars() or

                                WindowInsets.Type.displayCutout()
                    )

                // Assigning new layout params requests a layout, so the spacer heights take effect
                // on the next pass.
                statusBarSpace.layoutParams =

                    LinearLayout.LayoutParams(

                        LinearLayout.LayoutParams.MATCH_PARENT,

                        systemInsets.top
                    )

                navigationBarSpace.layoutParams =

                    LinearLayout.LayoutParams(

                        LinearLayout.LayoutParams.MATCH_PARENT,

                        systemInsets.bottom
                    )

                // Side insets, such as a landscape navigation bar or a side cutout, become
                // horizontal padding on the root. This keeps the spacers and the WebView all clear
                // of them.
                view.setPadding(

                    systemInsets.left,

                    0,

                    systemInsets.right,

                    0
                )
            }

            // Insets are returned unchanged rather than consumed, so dispatch to child views
            // continues.
            insets
        }

        setContentView(
            rootLayout
        )

        // This asks for a fresh insets pass once the content view is attached, so the spacers get
        // their sizes on the first layout.
        rootLayout.requestApplyInsets()

        // On recreation, such as after a rotation, the saved back/forward history is restored
        // instead of reloading the start page.
        if (savedInstanceState == null) {

            webView.loadUrl(

                "https://pressdesk.example/short-news"
            )

        } else {

            webView.restoreState(
                savedInstanceState
            )
        }
    }

    // =========================
    // SAVE STATE
    // =========================

    override fun onSaveInstanceState(

        outState: Bundle

    ) {

        super.onSaveInstanceState(
            outState
        )

        // Writes the WebView history into the same bundle that onCreate passes to restoreState.
        webView.saveState(
            outState
        )
    }

    // =========================
    // BACK BUTTON
    // =========================

    @Deprecated("Deprecated in Android API")
    override fun onBackPressed() {

        // Back walks the WebView history first and closes the activity only when no earlier page
        // remains.
        if (webView.canGoBack()) {

            webView.goBack()

        } else {

            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /**
     * Every caller runs this on the UI thread, because a Toast needs a looper thread.
     */
    private fun showShareError() {

        Toast.makeText(

            this,

            "Sharing failed. Please try again.",

            Toast.LENGTH_LONG

        ).show()
    }

    override fun onDestroy() {

        // The bridge is removed before destroy so that no further page calls can reach the
        // activity.
        if (::webView.isInitialized) {

            webView.removeJavascriptInterface(

                "AndroidShare"
            )

            webView.destroy()
        }

        // shutdown lets queued tasks finish. Each task checks isFinishing and isDestroyed before
        // it touches the UI.
        shareExecutor.shutdown()

        super.onDestroy()
    }

    inner class WebAppShare {

        @JavascriptInterface
        fun share(

            title: String?,

            text: String?,

            url: String?

        ) {

            // The call arrives on the WebView bridge thread, so building the intent and starting
            // the chooser are posted to the UI thread. The work is dropped if the activity is
            // already closing.
            runOnUiThread {

                if (
                    isFinishing ||
                    isDestroyed
                ) {

                    return@runOnUiThread
                }

                try {

                    // The page's text, when given, comes first, then its url; the start page
                    // stands in only when no url comes.
                    val shareText =

                        listOfNotNull(
                            text?.takeIf { it.isNotBlank() },
                            url?.takeIf { it.isNotBlank() } ?: "https://pressdesk.example/short-news"
                        ).joinToString("\n")

                    // The subject falls back to a fixed label when title is null. createChooser
                    // shows the picker every time instead of a remembered default app.
                    val shareIntent =

                        Intent(

                            Intent.ACTION_SEND

                        ).apply {

                            type =
                                "text/plain"

                            putExtra(

                                Intent.EXTRA_SUBJECT,

                                title ?: "PRESS DESK"
                            )

                            putExtra(

                                Intent.EXTRA_TEXT,

                                shareText
                            )
                        }

                    startActivity(

                        Intent.createChooser(

                            shareIntent,

                            "Share PRESS DESK"
                        )
                    )

                } catch (e: Exception) {

                    Log.e(

                        "PRESS_SHARE",

                        "Text sharing failed",

                        e
                    )

                    showShareError()
                }
            }
        }

        @JavascriptInterface
        fun shareImage(
            title: String?,
            text: String?,
            url: String?,
            base64Data: String?,
            mimeType: String?,
            fileName: String?
        ) {

            // A null or blank payload falls back to a text share. share posts its own work to the
            // UI thread, so calling it straight from the bridge thread is fine.
            if (
                base64Data.isNullOrBlank()
            ) {

                share(
                    title,
                    text,
                    url
                )

                return
            }

            // Calling execute after shutdown would throw RejectedExecutionException on the bridge
            // thread, so the call returns quietly instead.
            if (
                shareExecutor.isShutdown
            ) {
                return
            }

            shareExecutor.execute {

                val startTime =

                    System.currentTimeMillis()

                val safeMimeType =

                    if (

                        mimeType != null &&

                        mimeType.startsWith(
                            "image/",
                            ignoreCase = true
                        )

                    ) {

                        mimeType

                    } else {

                        "image/png"
                    }

                try {

                    // The match lowercases with Locale.ROOT, so "IMAGE/JPEG" still maps to jpg on
                    // any device locale. Unmatched image types fall to png: "image/gif" gets a
                    // .png name while the intent type stays image/gif.
                    val extension =

                        when (
                            safeMimeType.lowercase(
                                Locale.ROOT
                            )
                        ) {

                            "image/jpeg",

                            "image/jpg" ->
                                "jpg"

                            "image/webp" ->
                                "webp"

                            else ->
                                "png"
                        }

                    val folder =

                        File(

                            cacheDir,

                            "share_images"
                        )

                    // mkdirs runs only when the folder is missing. The call fails only when the
                    // folder still cannot be created, and the outer catch then reports it.
                    if (
                        !folder.exists() &&
                        !folder.mkdirs()
                    ) {

                        throw Exception(

                            "Cannot create image cache directory"
                        )
                    }

                    // Each file is named from the current time in milliseconds plus the chosen
                    // extension, inside the cache subfolder that the FileProvider URI points to.
                    val shareFile =

                        File(

                            folder,

                            "press_desk_" +

                                    System.currentTimeMillis() + "." +

                                    extension
                        )

                    // Base64.DEFAULT accepts padded input with line breaks. Malformed input throws
                    // IllegalArgumentException, which the outer catch logs and reports to the
                    // user.
                    val bytes =

                        Base64.decode(

                            base64Data,

                            Base64.DEFAULT
                        )

                    // use closes the stream even when write or flush throws. The exception then
                    // reaches the outer catch.
                    BufferedOutputStream(

                        FileOutputStream(

                            shareFile
                        )

                    ).use { output ->

                        output.write(

                            bytes
                        )

                        output.flush()
                    }

                    // The authority must match a FileProvider declared for this package whose
                    // paths include this cache folder. Otherwise getUriForFile throws
                    // IllegalArgumentException, and the outer catch handles it.
                    val imageUri =

                        FileProvider.getUriForFile(

                            this@MainActivity,

                            "$packageName.fileprovider",

                            shareFile
                        )

                    // The elapsed time covers the MIME check, decode, file write and URI creation,
                    // and is shown in the toast below.
                    val elapsed =

                        System.currentTimeMillis() -

                                startTime

                    // Posts to the main thread run in the order posted, so this toast appears
                    // before the share chooser. Each post checks the lifecycle again because the
                    // activity may close while the executor is working.
                    runOnUiThread {

                        if (
                            isFinishing ||
                            isDestroyed
                        ) {

                            return@runOnUiThread
                        }

                        Toast.makeText(

                            this@MainActivity,

                            "Image Ready: $elapsed ms",

                            Toast.LENGTH_LONG

                        ).show()
                    }

                    // This is a separate post from the toast above, so a failure while building or
                    // starting the chooser is caught here and does not affect the toast.
                    runOnUiThread {

                        if (
                            isFinishing ||
                            isDestroyed
                        ) {

                            return@runOnUiThread
                        }

                        try {

                            val shareIntent =

                                Intent(

                                    Intent.ACTION_SEND

                                ).apply {

                                    type =
                                        safeMimeType

                                    putExtra(

                                        Intent.EXTRA_STREAM,

                                        imageUri
                                    )

                                    putExtra(

                                        Intent.EXTRA_SUBJECT,

                                        title ?: "PRESS DESK"
                                    )

                                    // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION
                                    // gives the chosen app temporary read access to the content
                                    // URI. The chooser carries the flag too, so the grant reaches
                                    // the target through it.
                                    clipData =

                                        ClipData.newUri(

                                            contentResolver,

                                            "PRESS DESK Image",

                                            imageUri
                                        )

                                    addFlags(

                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    )
                                }

                            val chooser =

                                Intent.createChooser(

                                    shareIntent,

                                    "Share PRESS DESK"
                                )

                            chooser.addFlags(

                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )

                            Toast.makeText(

                                this@MainActivity,

                                "Opening Share Menu...",

                                Toast.LENGTH_SHORT

                            ).show()

                            startActivity(
                                chooser
                            )

                        } catch (
                            shareError: Exception
                        ) {

                            // Chooser failures are handled here on the UI thread, separately from
                            // preparation failures on the executor.
                            Log.e(

                                "PRESS_SHARE",

                                "Image sharing failed",

                                shareError
                            )

                            showShareError()
                        }
                    }

                } catch (
                    error: Exception
                ) {

                    // This catch covers any failure before the chooser is posted, including
                    // base64, directory, file and URI errors. The error toast is posted to the UI
                    // thread unless the activity is closing.
                    Log.e(

                        "PRESS_SHARE",

                        "Image preparation failed",

                        error
                    )

                    runOnUiThread {

                        if (
                            isFinishing ||
                            isDestroyed
                        ) {

                            return@runOnUiThread
                        }

                        showShareError()
                    }
                }
            }
        }
    }
}
