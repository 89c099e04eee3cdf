/*
 * Robolectric tests that launch PlayerActivity against a local HTTP server serving files from the
 * stubs directory. The server records the User-Agent of each playlist request, and tests read that
 * list to check the app's user agent and whether the playlist was loaded again. waitFor moves
 * Robolectric's clock so ExoPlayer's background loading can progress. Each test builds a fresh
 * activity, and the server is stopped after every test.
 */
package com.example.gorevivalfinalpk

import android.content.Intent
import android.content.pm.ActivityInfo.*
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.WindowManager.LayoutParams.*
import com.google.android.exoplayer2.ExoPlaybackException.createForSource
import com.google.android.exoplayer2.Player.*
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import java.io.*
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * The server's handler thread appends while the test thread reads, so a copy-on-write list is
     * used.
     */
    private val playlistUserAgents = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port; launch reads the actual port back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            if (path.endsWith(".m3u8")) playlistUserAgents += exchange.requestHeaders.getFirst("User-Agent")
            // A request for /live.m3u8 is answered with the bytes of stubs/live.m3u8, with status
            // 200 and an exact length.
            val body = File("stubs$path").readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * setup() runs the activity through create, start and resume before returning the controller.
     */
    private fun launch() = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(Intent.ACTION_MAIN, Uri.parse("http://127.0.0.1:${server.address.port}/live.m3u8"))).setup()

    /**
     * The !! makes a test fail at once if the view has no player attached.
     */
    private fun PlayerActivity.player() = findViewById<PlayerView>(R.id.playerView).player!!

    // ExoPlayer's threads wait on Robolectric's clock, which moves only while the main looper idles.
    private fun waitFor(condition: () -> Boolean) {
        // 300 rounds of 100 ms give about 30 seconds of simulated time before the test fails.
        repeat(300) {
            if (condition()) return
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        fail()
    }

    @Test
    fun launcherOpensFullscreenLandscapePlayer() {
        val activity = launch().get()
        assertEquals(PlayerActivity::class.java.name, activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!.component!!.className)
        activity.player()
        assertEquals(FLAG_FULLSCREEN or FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and (FLAG_FULLSCREEN or FLAG_KEEP_SCREEN_ON))
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun playsLiveStreamWithAppUserAgent() {
        val player = launch().get().player()
        assertTrue(player.playWhenReady)
        waitFor { player.isCurrentWindowLive }
        assertTrue(playlistUserAgents[0].startsWith("com.example.gorevivalfinalpk/"))
    }

    @Test
    fun releasesPlayerInBackground() {
        val controller = launch()
        val activity = controller.get()
        val first = activity.player()
        controller.pause()
        assertEquals(STATE_IDLE, first.playbackState)
        controller.resume()
        val second = activity.player()
        assertNotSame(first, second)
        activity.onBackPressed()
        assertEquals(STATE_IDLE, second.playbackState)
        // Resuming after back must still yield a player, which destroy then leaves idle.
        val third = controller.resume().get().player()
        controller.destroy()
        assertEquals(STATE_IDLE, third.playbackState)
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun recoversOnlyFromBehindLiveWindow() {
        val activity = launch().get()
        val player = activity.player()
        waitFor { player.isCurrentWindowLive }
        // Moving off position 0 and stopping lets the later assertion show that recovery restarted
        // from 0.
        player.seekTo(1_000)
        player.stop()
        activity.onPlayerError(createForSource(IOException()))
        assertEquals(STATE_IDLE, player.playbackState)
        activity.onPlayerError(createForSource(BehindLiveWindowException()))
        assertSame(player, activity.player())
        assertEquals(STATE_BUFFERING, player.playbackState)
        // A second playlist request shows the stream was reloaded, not just resumed.
        waitFor { playlistUserAgents.size > 1 }
        assertEquals(0, player.currentPosition)
    }

    @Test
    fun stopPlayerOnlyPauses() {
        val activity = launch().get()
        val player = activity.player()
        // Unlike pause(), stopPlayer keeps the same player buffering and only clears
        // playWhenReady.
        activity.stopPlayer()
        assertFalse(player.playWhenReady)
        assertSame(player, activity.player())
        assertEquals(STATE_BUFFERING, player.playbackState)
    }
}
