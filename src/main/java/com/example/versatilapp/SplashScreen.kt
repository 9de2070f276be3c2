/*
 * Shows the splash layout with white system bars, dark bar icons and a hidden navigation bar, then
 * opens Login after two seconds and finishes itself. The bar setup runs in onCreate and again each
 * time the window regains focus.
 */
package com.example.versatilapp

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.versatilapp.databinding.ActivitySplashScreenBinding

class SplashScreen : AppCompatActivity() {
    private lateinit var binding: ActivitySplashScreenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureSplashSystemBars()

        binding = ActivitySplashScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        // The delayed block is posted to the main looper, so it runs on the UI thread 2000 ms
        // after onCreate.
        Handler(Looper.getMainLooper()).postDelayed({
            // Iniciar la LoginActivity después del splash
            val intent = Intent(this, Login::class.java)
            startActivity(intent)
            finish() // Cerrar el splash para que no se pueda volver atrás
        }, 2000) // 2 segundos
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplying on focus hides the navigation bar again after something such as a swipe
            // or dialog has shown it.
            configureSplashSystemBars()
        }
    }

    private fun configureSplashSystemBars() {
        // Passing true keeps the content laid out inside the system bars rather than drawn behind
        // them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = Color.WHITE
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.WHITE

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Light appearance gives dark icons, so they stay visible on the white bars.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        // With this behavior, a swipe shows the hidden navigation bar only for a short time.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
