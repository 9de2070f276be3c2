package com.example.versatilapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Arranque de la app: hace el papel de Android en Robolectric. Abre SplashScreen, deja pasar sus
 * 2 segundos, abre la pantalla que pide e imprime lo que muestra. No es parte de las pruebas:
 * sh with-erp.sh mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    private fun textos(vista: View): List<String> = when {
        vista.visibility != View.VISIBLE -> emptyList()
        vista is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
        vista is TextView -> listOf(vista.text.ifEmpty { vista.hint ?: "" }.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }

    @Test
    fun arrancar() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = shadowOf(splash).nextStartedActivity
        val pantalla = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        println("== ${pantalla.javaClass.simpleName}")
        textos(pantalla.window.decorView).forEach { println("  $it") }
    }
}
