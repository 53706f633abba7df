/*
 * Launches the app through its package launch intent and checks that the splash shows its two
 * texts and an image, that MainActivity starts exactly 2000 ms after onCreate and not 1 ms sooner,
 * and that the splash then finishes.
 */
package `in`.valrefen.app

import android.os.SystemClock
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherShowsSplashThenMainActivityAfterTwoSeconds() {

        // Read before start(), so this is the clock onCreate sees.
        val created = SystemClock.uptimeMillis()

        val splash = start(
            RuntimeEnvironment.getApplication().packageManager
                .getLaunchIntentForPackage("in.valrefen.app")!!
        )

        assertTrue(splash is SplashActivity)
        // The list must match exactly, in window order, so any extra TextView fails.
        assertEquals(
            listOf("PRESS DESK", "Your Voice - Your News"),
            views(splash).filterIsInstance<TextView>().map { it.text.toString() }
        )
        assertNotNull(views(splash).filterIsInstance<ImageView>().single().drawable)

        // Showing the window moves the clock on a little; the delay counts from onCreate.
        ShadowLooper.idleMainLooper(created + 1999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
        // At 1999 ms nothing has been started yet.
        assertNull(shadowOf(splash).peekNextStartedActivity())

        // One more millisecond reaches 2000 ms and the delayed start runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(splash).nextStartedActivity.component!!.className
        )
        // The splash finishes itself once MainActivity is started.
        assertTrue(splash.isFinishing)
    }
}
