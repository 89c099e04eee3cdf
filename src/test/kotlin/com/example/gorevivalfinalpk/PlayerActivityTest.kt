package com.example.gorevivalfinalpk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private fun launch() = Robolectric.buildActivity(PlayerActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()

    @Test
    fun launcherOpensFullscreenLandscapePlayer() {
        val activity = launch().get()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.packageName)
        assertEquals(PlayerActivity::class.java.name, activity.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name)
        assertNotNull(activity.findViewById<PlayerView>(R.id.playerView).player)
        val flags = activity.window.attributes.flags
        assertEquals(FLAG_FULLSCREEN or FLAG_KEEP_SCREEN_ON, flags and (FLAG_FULLSCREEN or FLAG_KEEP_SCREEN_ON))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }
}
