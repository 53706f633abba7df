/*
 * The start: does a phone launcher's part under Robolectric. It starts the launch activity of this
 * package, prints what the splash shows, lets its 2 s pass, starts the activity that the splash
 * started and prints the URL its WebView loaded. It asserts nothing; the README runs it by name.
 */
package `in`.valrefen.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun start() {

        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("in.valrefen.app")!!

        val splash = start(launch)

        println(splash.javaClass.simpleName)

        views(splash).filterIsInstance<TextView>().forEach { println(it.text) }

        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)

        val main = start(shadowOf(splash).nextStartedActivity)

        println(main.javaClass.simpleName + " " +
            shadowOf(views(main).filterIsInstance<WebView>().single()).lastLoadedUrl)
    }
}

/** Starts the activity that the intent names, as Android would. */
fun start(intent: Intent): Activity =
    Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java),
        intent
    ).setup().get()

/** Every view of the activity's window, parents before their children. */
fun views(activity: Activity): List<View> {

    fun walk(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group ->
            (0 until group.childCount).flatMap { walk(group.getChildAt(it)) }
        } ?: emptyList())

    return walk(activity.window.decorView)
}
