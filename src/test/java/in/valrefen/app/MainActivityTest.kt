/*
 * Checks MainActivity under Robolectric by reaching it the way the app does: each test builds the
 * splash, lets its 2 s delay pass and builds MainActivity from the intent the splash started.
 * Helpers find the single WebView in the window, its "AndroidShare" JavaScript bridge, and the
 * share intent wrapped in a chooser. Tests then call the bridge, the WebView client or the
 * download listener directly and read the results from shadows and toasts. Image shares post their
 * result back later, so those tests poll the main looper with awaitMain before reading the
 * chooser.
 */
package `in`.valrefen.app

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The payload that the image share tests send base64-encoded and expect to read back, byte for
     * byte, through the content URI.
     */
    private val image = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70)

    /**
     * This is the JDK's standard encoder, not android.util.Base64; the padded string is what
     * shareImage receives as its data.
     */
    private val imageBase64 = java.util.Base64.getEncoder().encodeToString(image)

    /**
     * FileProvider keeps the paths it resolved in a static cache for the life of the process,
     * while Robolectric gives each test a new cache folder; each test starts with it empty.
     */
    @Before
    fun forgetFileProviderPaths() {

        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()
    }

    /** MainActivity as the splash starts it. */
    private fun openMain(): ActivityController<MainActivity> {

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // Advancing the main looper's clock by 2000 ms runs the splash's delayed start; without it
        // nextStartedActivity would have nothing to return.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)

        // Building from the splash's own intent keeps whatever extras or flags the splash set, so
        // MainActivity is seen as it is launched in the app.
        return Robolectric.buildActivity(
            MainActivity::class.java,
            shadowOf(splash).nextStartedActivity
        ).setup()
    }

    /**
     * single() fails the test if the window holds no WebView or more than one.
     */
    private fun webView(controller: ActivityController<MainActivity>) =
        views(controller.get()).filterIsInstance<WebView>().single()

    private fun bridge(controller: ActivityController<MainActivity>) =
        shadowOf(webView(controller)).getJavascriptInterface("AndroidShare") as MainActivity.WebAppShare

    /** Lets the share executor's posts reach the main thread until the check holds. */
    private fun awaitMain(check: () -> Boolean) {

        // At most 500 rounds with a 10 ms sleep each, about 5 s; if the check never holds it
        // returns quietly and the caller's assertions report the failure.
        repeat(500) {
            // Runs everything posted to the main looper so far, so posts from the other thread
            // take effect before the check.
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
    }

    private fun sharedIntent(controller: ActivityController<MainActivity>): Intent {

        // nextStartedActivity removes the intent from the queue, so a later call sees the next one
        // or null.
        val chooser = shadowOf(controller.get()).nextStartedActivity

        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share PRESS DESK", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))

        // The chooser carries the real send intent in EXTRA_INTENT; the typed overload of
        // getParcelableExtra needs API 33 or later.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun loadsStartPageWithJavaScriptAndDomStorage() {

        val webView = webView(openMain())

        assertEquals("https://pressdesk.example/short-news", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
    }

    @Test
    fun spacersTakeLargestInsetOnEachSideAndSidesBecomePadding() {

        // Assumes the WebView sits directly in a LinearLayout, with the top spacer at index 0 and
        // the bottom spacer at index 2.
        val root = webView(openMain()).parent as LinearLayout

        // Worked example: the top spacer takes max(63 status bar, 80 cutout) = 80 and the bottom
        // takes 48 from the navigation bar; left 12 from the cutout and right 30 from the
        // navigation bar become root padding, while top and bottom padding stay 0 because the
        // spacers carry them.
        root.dispatchApplyWindowInsets(
            WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(12, 80, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 30, 48))
                .build()
        )

        assertEquals(80, root.getChildAt(0).layoutParams.height)
        assertEquals(48, root.getChildAt(2).layoutParams.height)
        assertEquals(listOf(12, 0, 30, 0), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun finishedPageGetsShareShimForTheBridge() {

        val webView = webView(openMain())

        // The shadow WebView loads nothing, so onPageFinished is called by hand to make the shim
        // run.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://pressdesk.example/short-news")

        // Only the last evaluated script is checked, so the shim must be the final
        // evaluateJavascript call made by onPageFinished.
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("Object.defineProperty(navigator, 'share'"))
        assertTrue(script.contains("Object.defineProperty(navigator, 'canShare'"))
        assertTrue(script.contains("AndroidShare.shareImage("))
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidShare") is MainActivity.WebAppShare)
    }

    @Test
    fun textShareSendsThePagesTextAndUrl() {

        val main = openMain()

        bridge(main).share("Budget 2027", "Read this", "https://pressdesk.example/short-news/budget-2027")

        val sent = sharedIntent(main)
        assertEquals("text/plain", sent.type)
        assertEquals("Budget 2027", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        // Text and URL are joined with a single newline.
        assertEquals("Read this\nhttps://pressdesk.example/short-news/budget-2027", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun blankImagePayloadFallsBackToTextShareOfStartPage() {

        val main = openMain()

        // With blank image data and no URL given, the share falls back to plain text that carries
        // the start page URL.
        bridge(main).shareImage("PRESS DESK", "", null, " ", "image/png", "a.png")

        val sent = sharedIntent(main)
        assertEquals("text/plain", sent.type)
        assertEquals("https://pressdesk.example/short-news", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun imageShareStreamsDecodedFileThroughFileProvider() {

        val main = openMain()

        // The start time bounds the millisecond count the toast can report.
        val started = System.currentTimeMillis()

        bridge(main).shareImage("Photo", "", "", imageBase64, "IMAGE/JPEG", "b.jpg")

        awaitMain { shadowOf(main.get()).peekNextStartedActivity() != null }

        val waited = System.currentTimeMillis() - started
        // The toast's number is not known in advance, so every value from 0 to the measured wait
        // is tried; a 37 ms wait tries "Image Ready: 0 ms" through "Image Ready: 37 ms".
        assertTrue((0..waited).any { ShadowToast.showedToast("Image Ready: $it ms") })

        // peek leaves the chooser queued for sharedIntent, which then takes it.
        val chooser = shadowOf(main.get()).peekNextStartedActivity()
        // The read grant is set on the chooser as well as on the inner intent.
        assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val sent = sharedIntent(main)
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

        // The given type is kept with its case unchanged.
        assertEquals("IMAGE/JPEG", sent.type)
        assertEquals("content", uri.scheme)
        assertEquals("in.valrefen.app.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(".jpg"))
        // The same URI is also carried in ClipData.
        assertEquals(uri, sent.clipData!!.getItemAt(0).uri)
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver shows the provider serves exactly the decoded
        // bytes.
        assertArrayEquals(image, main.get().contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun imageShareOfNonImageTypeIsSentAsPng() {

        val main = openMain()

        // A type that is not an image type is sent as image/png with a .png file, whatever name
        // was given.
        bridge(main).shareImage("Photo", "", "", imageBase64, "text/html", "b.html")

        awaitMain { shadowOf(main.get()).peekNextStartedActivity() != null }

        val sent = sharedIntent(main)
        assertEquals("image/png", sent.type)
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.path!!.endsWith(".png"))
    }

    @Test
    fun badImageDataShowsShareError() {

        val main = openMain()

        // Characters outside the base64 alphabet make decoding fail.
        bridge(main).shareImage("Photo", "", "", "not*base64!", "image/png", "a.png")

        // On failure no activity starts, so the wait is for a toast instead.
        awaitMain { ShadowToast.getLatestToast() != null }

        assertEquals("Sharing failed. Please try again.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main.get()).peekNextStartedActivity())
    }

    @Test
    fun apkLinkOnSiteHostIsQueued() {

        val main = openMain()

        // Arguments are URL, user agent, content disposition, MIME type and length.
        shadowOf(webView(main)).downloadListener.onDownloadStart(
            "https://pressdesk.example/app.apk", "PressAgent/1", "", "application/octet-stream", 10
        )

        val manager = shadowOf(main.get().getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)

        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse("https://pressdesk.example/app.apk"), request.uri)
        // The destination name is fixed and does not follow the URL's last segment.
        assertEquals("press-desk.apk", request.destination.lastPathSegment)
        // The user agent handed to the listener is forwarded as a request header.
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "PressAgent/1" })
        assertEquals("PRESS DESK", request.title)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("APK Download Started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadFromOtherHostOrNonHttpLinkIsRefused() {

        val main = openMain()
        val listener = shadowOf(webView(main)).downloadListener
        val manager = shadowOf(main.get().getSystemService(DownloadManager::class.java))

        // A subdomain of the site host is refused, so the host must match exactly.
        listener.onDownloadStart("https://evil.pressdesk.example/app.apk", "", "", "", 10)
        assertEquals("Invalid download link", ShadowToast.getTextOfLatestToast())

        // A non-http scheme on the right host gives a different message, "Download failed: "
        // followed by detail.
        listener.onDownloadStart("ftp://pressdesk.example/app.apk", "", "", "", 10)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "))

        // Neither refused link reached DownloadManager.
        assertEquals(0, manager.requestCount)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backWalksHistoryThenCloses() {

        val main = openMain()
        val webView = webView(main)

        // Two entries make canGoBack true for the first press.
        shadowOf(webView).pushEntryToHistory("https://pressdesk.example/short-news")
        shadowOf(webView).pushEntryToHistory("https://pressdesk.example/short-news/budget-2027")

        main.get().onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(main.get().isFinishing)

        // After one step back only the first entry remains, so this press finishes the activity.
        main.get().onBackPressed()
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun recreationRestoresHistoryInsteadOfStartPage() {

        val main = openMain()

        shadowOf(webView(main)).pushEntryToHistory("https://pressdesk.example/short-news")
        shadowOf(webView(main)).pushEntryToHistory("https://pressdesk.example/short-news/budget-2027")

        // recreate saves state and rebuilds the activity, so the WebView has to be looked up
        // again.
        main.recreate()

        val webView = webView(main)
        assertEquals("https://pressdesk.example/short-news/budget-2027", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.canGoBack())
    }

    @Test
    fun closeRemovesBridgeAndDropsLaterImageShares() {

        val main = openMain()
        val webView = webView(main)
        val bridge = bridge(main)

        main.pause().stop().destroy()

        // Destroying the activity unregisters the bridge and destroys the WebView.
        assertNull(shadowOf(webView).getJavascriptInterface("AndroidShare"))
        assertTrue(shadowOf(webView).wasDestroyCalled())

        // The test still holds the bridge object; a late call must start nothing and show no
        // toast.
        bridge.shareImage("Photo", "", "", imageBase64, "image/png", "a.png")
        // Nothing is expected to arrive, so a fixed wait stands in for awaitMain before the looper
        // is run.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(shadowOf(main.get()).peekNextStartedActivity())
        assertNull(ShadowToast.getLatestToast())
    }
}
