/*
 * Plays an HLS live stream full-screen in landscape with ExoPlayer, keeping the screen on. The
 * stream URL starts as a built-in default and is replaced by the launching intent's data URI. A
 * player is built and prepared in onResume and released in onPause, onDestroy and onBackPressed,
 * so it only exists while the activity is resumed. The activity is its own player listener: when
 * playback fails because it fell behind the live window, it re-runs initializePlayer. That call
 * keeps the existing player and re-prepares the stream from the live default position.
 */
package com.example.gorevivalfinalpk

import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util

class PlayerActivity : AppCompatActivity(), Player.EventListener {

    private var simpleExoPlayer: SimpleExoPlayer? = null
    // Bandwidth meter to measure and estimate bandwidth
    private val bandwidthMeter = DefaultBandwidthMeter()
    // for track selection during playback
    private var trackSelector: DefaultTrackSelector? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var userAgent = ""
    /**
     * Used only when the launching intent carries no data URI.
     */
    private var streamUrl = "https://media.example:19360/live/live.m3u8"
    private val wifiLockIdentifier = "Stream Wifi Lock"


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // Runs before onResume, so the first initializePlayer already sees the intent's URL.
        intent.data?.let { streamUrl = it.toString() }

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    }

    /**
     * Releasing here means each onResume builds a new player. The later calls in onDestroy and
     * onBackPressed then find it null and do nothing.
     */
    override fun onPause() {
        releasePlayer()
        super.onPause()
    }

    override fun onResume() {
        initializePlayer()
        super.onResume()
    }

    override fun onDestroy() {
        releasePlayer()
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onDestroy()
    }

    override fun onBackPressed() {
        releasePlayer()
        super.onBackPressed()
    }


    // Private methods

    private fun initializePlayer() {
        // When the player already exists, as on the error path, this block is skipped. The same
        // instance and track selector are kept, and only the media source below is rebuilt and
        // prepared.
        if (simpleExoPlayer == null) {
            val trackSelectionFactory: ExoTrackSelection.Factory =
                AdaptiveTrackSelection.Factory()
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            simpleExoPlayer = SimpleExoPlayer.Builder(applicationContext).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build()
            simpleExoPlayer?.addListener(this)
            simpleExoPlayer?.playWhenReady = true

            // Attaching the player to the layout's view lets it render video and show controls.
            // The view must exist, so setContentView in onCreate has to run first.
            findViewById<PlayerView>(R.id.playerView).player = simpleExoPlayer
            findViewById<PlayerView>(R.id.playerView).visibility = View.VISIBLE


        }
        // This is the MediaSource representing the media to be played.
        userAgent = Util.getUserAgent(applicationContext, applicationContext?.packageName)
        val mediaDataSourceFactory =
            DefaultHttpDataSourceFactory(userAgent)
        // Uri.parse does not validate the string. A malformed URL only surfaces as a playback
        // error once loading starts.
        val mediaSource = HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(streamUrl))
        // resetPosition is true, so re-preparing an existing player starts again at the live
        // window's default position instead of a stale one; resetState is false.
        simpleExoPlayer?.prepare(mediaSource, true, false)

    }

    /**
     * Nulling both references makes the next initializePlayer build a fresh player instead of
     * using a released one.
     */
    private fun releasePlayer() {
        if (simpleExoPlayer != null) {
            simpleExoPlayer?.release()
            simpleExoPlayer = null
            trackSelector = null
        }
    }

    /**
     * Pauses without releasing, so buffered media and position stay available if playWhenReady is
     * set again.
     */
    fun stopPlayer() {
        if (simpleExoPlayer != null) {
            simpleExoPlayer?.playWhenReady = false
        }
    }

    /**
     * These callbacks do nothing; among listener events only onPlayerError reacts.
     */
    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}
    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}
    override fun onLoadingChanged(isLoading: Boolean) {}
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
    override fun onPlayerError(error: ExoPlaybackException?) {
        when {
            // Errors with any other cause fall through with no action, and the player stays in its
            // failed state until the next resume.
            error?.cause is BehindLiveWindowException -> {
                // Re-initialize the player when it has fallen behind the live window.
                initializePlayer()
            }
        }
    }
    override fun onPositionDiscontinuity(reason: Int) {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}
    override fun onSeekProcessed() {}
}
