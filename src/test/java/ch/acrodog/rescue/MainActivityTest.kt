package ch.acrodog.rescue

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaRecorder
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// Plays the Dart side: launches MainActivity and calls its channels as the Flutter engine would.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)
    private val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    // What a channel answered: the value, an error's code, "notImplemented", or "none" while unanswered.
    class Answer : MethodChannel.Result {
        var value: Any? = "none"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode }
        override fun notImplemented() { value = "notImplemented" }
    }

    private fun call(channel: String, method: String, arguments: Map<String, Any?>? = null) = Answer().also {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers.getValue("ch.acrodog.rescue/$channel")
            .onMethodCall(MethodCall(method, arguments), it)
    }

    private fun fix(latitude: Double, provider: String = LocationManager.GPS_PROVIDER): Map<String, Double> {
        locations.simulateLocation(Location(provider).apply {
            this.latitude = latitude
            longitude = 7.0
            accuracy = 5f
        })
        shadowOf(Looper.getMainLooper()).idle()
        return mapOf("latitude" to latitude, "longitude" to 7.0, "accuracy" to 5.0)
    }

    @Test
    fun launchesAndAnswersItsChannels() {
        assertEquals(false, call("maps", "isConfigured").value)
        assertEquals(0, call("audio", "audioDuration", mapOf("path" to "")).value)
        assertEquals("denied", call("location", "permissionStatus").value)
        for (channel in listOf("maps", "audio", "location")) {
            assertEquals("notImplemented", call(channel, "unknown").value)
        }
    }

    @Test
    fun mapsAreConfiguredOnlyWithARealKey() {
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData.putString("com.google.android.geo.API_KEY", " AIzaRealLookingKey ")
        assertEquals(true, call("maps", "isConfigured").value)
    }

    @Test
    fun permissionStatus() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals("servicesDisabled", call("location", "permissionStatus").value)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertEquals("denied", call("location", "permissionStatus").value)
        call("location", "requestCurrentPosition")
        activity.onRequestPermissionsResult(1401, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertEquals("deniedForever", call("location", "permissionStatus").value)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        assertEquals("denied", call("location", "permissionStatus").value)
        app.grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals("granted", call("location", "permissionStatus").value)
    }

    @Test
    fun currentPositionAsksForThePermissionFirst() {
        val asked = call("location", "requestCurrentPosition")
        assertEquals(1401, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("LOCATION_REQUEST_PENDING", call("location", "requestCurrentPosition").value)
        activity.onRequestPermissionsResult(1401, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        assertEquals("none", asked.value)
        assertEquals(fix(46.5), asked.value)
        val refused = call("location", "requestCurrentPosition")
        activity.onRequestPermissionsResult(1401, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertEquals("LOCATION_PERMISSION_DENIED", refused.value)
        app.grantPermissions(ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val position = call("location", "requestCurrentPosition")
        assertEquals(fix(47.0, LocationManager.NETWORK_PROVIDER), position.value)
    }

    @Test
    fun missionTracking() {
        assertEquals("LOCATION_PERMISSION_MISSING", call("location", "startMissionTracking").value)
        app.grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals(true, call("location", "startMissionTracking", mapOf("missionName" to "Avalanche")).value)
        val started = app.nextStartedService
        assertEquals("Avalanche", started.getStringExtra("missionName"))
        assertEquals(true, call("location", "stopMissionTracking").value)
        assertEquals(started.component, app.nextStoppedService.component)

        val service = Robolectric.buildService(MissionLocationForegroundService::class.java, started).create()
            .startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Avalanche", notification.extras.getString("android.title"))
        fix(46.5)
        val notifications = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("46.5, 7.0", shadowOf(notifications).getNotification(1).extras.getString("android.text"))
        service.onDestroy()
        assertEquals(0, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun settingsScreens() {
        assertEquals(true, call("location", "openAppSettings").value)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
        assertEquals(true, call("location", "openLocationSettings").value)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun recording() {
        assertEquals("AUDIO_PATH_MISSING", call("audio", "startRecording", mapOf("path" to " ")).value)
        val asked = call("audio", "startRecording", mapOf("path" to "/tmp/first.m4a"))
        assertEquals(1402, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(1402, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_GRANTED))
        assertEquals(true, asked.value)
        assertEquals("/tmp/first.m4a", shadowOf(activity.mediaRecorder).outputPath)
        assertEquals("/tmp/first.m4a", call("audio", "stopRecording").value)

        val refused = call("audio", "startRecording", mapOf("path" to "/tmp/second.m4a"))
        activity.onRequestPermissionsResult(1402, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_DENIED))
        assertEquals("AUDIO_PERMISSION_DENIED", refused.value)
        assertEquals(null, activity.audioFilePath)

        app.grantPermissions(RECORD_AUDIO)
        assertEquals(true, call("audio", "startRecording", mapOf("path" to "/tmp/third.m4a")).value)
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(activity.mediaRecorder).audioSource)
        activity.mediaRecorder = object : MediaRecorder() {
            override fun stop() = throw IllegalStateException("nothing recorded")
        }
        assertEquals("AUDIO_STOP_FAILED", call("audio", "stopRecording").value)
        assertEquals(null, activity.mediaRecorder)
    }

    @Test
    fun playback() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/tmp/voice.m4a"), ShadowMediaPlayer.MediaInfo(3000, 0))
        assertEquals("AUDIO_PATH_MISSING", call("audio", "play").value)
        assertEquals("AUDIO_PLAYBACK_FAILED", call("audio", "play", mapOf("path" to "/tmp/unknown.m4a")).value)
        assertEquals(3000, call("audio", "play", mapOf("path" to "/tmp/voice.m4a")).value)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(java.time.Duration.ofMillis(1000))
        call("audio", "pausePlayback")
        assertEquals(mapOf("positionMs" to 1000, "durationMs" to 3000, "isPlaying" to false), call("audio", "playbackState").value)
        call("audio", "seekPlayback", mapOf("positionMs" to 2500))
        call("audio", "resumePlayback")
        looper.idle()
        assertEquals(mapOf("positionMs" to 2500, "durationMs" to 3000, "isPlaying" to true), call("audio", "playbackState").value)
        looper.idleFor(java.time.Duration.ofMillis(1000))
        assertEquals(mapOf("positionMs" to 0, "durationMs" to 3000, "isPlaying" to false), call("audio", "playbackState").value)
        call("audio", "stopPlayback")
        assertEquals(null, activity.mediaPlayer)
    }

    @Test
    fun audioDurationFromMetadata() {
        ShadowMediaMetadataRetriever.addMetadata("/tmp/voice.m4a", METADATA_KEY_DURATION, "12345")
        ShadowMediaMetadataRetriever.addMetadata("/tmp/broken.m4a", METADATA_KEY_DURATION, "long")
        assertEquals(12345, call("audio", "audioDuration", mapOf("path" to "/tmp/voice.m4a")).value)
        assertEquals(0, call("audio", "audioDuration", mapOf("path" to "/tmp/broken.m4a")).value)
    }
}
