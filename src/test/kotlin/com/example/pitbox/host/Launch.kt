package com.example.pitbox.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import com.example.pitbox.MainActivity
import com.example.pitbox.PitBoxTestRunner
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

/**
 * Starts PitBox in its host (`mvn -B test -Dtest=Launch`): only the host's part. Robolectric creates PitBoxApp and
 * MainActivity, the Keystore stand-in is installed, fixed servers point at this machine (pitbox.server, set for every
 * run in pom.xml), the app settles, and what MainActivity shows is written to target/pitbox.png.
 */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/pitbox.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
