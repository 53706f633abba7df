/*
 * Shows a red screen with a logo, title and tagline for two seconds, then opens MainActivity and
 * finishes itself. Because it finishes, pressing Back in MainActivity does not return here.
 */
package `in`.valrefen.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class SplashActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // =========================
        // SYSTEM BAR COLORS
        // =========================

        window.statusBarColor = Color.rgb(190, 0, 0)

        // Unlike MainActivity, the navigation bar is red here as well, so the whole screen matches
        // the background.
        window.navigationBarColor = Color.rgb(190, 0, 0)

        // =========================
        // MAIN CONTAINER
        // =========================

        val layout = LinearLayout(this).apply {

            orientation = LinearLayout.VERTICAL

            gravity = android.view.Gravity.CENTER

            setBackgroundColor(
                Color.rgb(190, 0, 0)
            )

            // The padding values are raw pixels, not dp, so they look smaller on denser screens.
            setPadding(
                24,
                24,
                24,
                24
            )
        }

        // =========================
        // LOGO
        // =========================

        val logo = ImageView(this).apply {

            setImageResource(R.drawable.echo_logo)

            scaleType = ImageView.ScaleType.FIT_CENTER

        }

        // The logo's 200 height is in pixels. FIT_CENTER scales the image to fit inside that band
        // while keeping its aspect ratio.
        layout.addView(
            logo,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                200
            )
        )

        // =========================
        // TITLE
        // =========================

        val title = TextView(this).apply {

            text = "PRESS DESK"

            // textSize set this way is in sp, so it follows the user's font scale, while the
            // margins below are raw pixels.
            textSize = 25f

            setTextColor(Color.WHITE)

            typeface = Typeface.DEFAULT_BOLD

            gravity = android.view.Gravity.CENTER
        }

        val titleParams =
            LinearLayout.LayoutParams(

                LinearLayout.LayoutParams.MATCH_PARENT,

                LinearLayout.LayoutParams.WRAP_CONTENT

            )

        titleParams.topMargin = 24

        layout.addView(title, titleParams)

        // =========================
        // SUBTITLE
        // =========================

        val subtitle = TextView(this).apply {

            text = "Your Voice - Your News"

            textSize = 16f

            setTextColor(Color.WHITE)

            gravity = android.view.Gravity.CENTER
        }

        val subtitleParams =
            LinearLayout.LayoutParams(

                LinearLayout.LayoutParams.MATCH_PARENT,

                LinearLayout.LayoutParams.WRAP_CONTENT

            )

        subtitleParams.topMargin = 10

        layout.addView(subtitle, subtitleParams)

        // =========================
        // ATTACH VIEW
        // =========================

        setContentView(layout)

        // =========================
        // SPLASH DELAY
        // =========================

        handler.postDelayed(

            {

                // The posted task runs about 2000 ms later on the main looper. onDestroy cancels
                // it, so leaving or rotating this screen before then starts MainActivity at most
                // once.
                startActivity(

                    Intent(

                        this@SplashActivity,

                        MainActivity::class.java

                    )
                )

                // Finishing removes the splash screen from the back stack once MainActivity has
                // been started.
                finish()
            },

            2000
        )
    }

    override fun onDestroy() {

        handler.removeCallbacksAndMessages(null)

        super.onDestroy()
    }
}
