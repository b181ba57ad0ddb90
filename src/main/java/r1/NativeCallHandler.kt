/*
 * Answers Flutter method-channel calls on the Android side, choosing one of three command sets by
 * the integer given at construction: location permission and mission tracking, audio recording and
 * playback, or a check that a maps API key is configured. Each call is answered through the
 * MethodChannel.Result it arrives with, either at once or, when a runtime permission must first be
 * requested, by parking that result on the MainActivity. The recorder, player, audio path and
 * pending results all live on the activity, so the handler keeps no state beyond its activity and
 * kind. stopRecording and the playback commands act on whatever recorder or player earlier calls
 * left on the activity.
 */
package r1

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ch.acrodog.rescue.MainActivity
import ch.acrodog.rescue.MissionLocationForegroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.InvocationTargetException

/**
 * kind is fixed for the handler's life, so one instance serves exactly one command set.
 */
class NativeCallHandler(private val activity: MainActivity, private val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // kind 0 answers the maps channel, 1 the audio channel, any other value the location channel
        when (kind) {
            // The three branches are disjoint, so listing the catch-all range first is harmless;
            // for example kind 2 or -1 lands here.
            !in 0..1 -> when (call.method) {
                "permissionStatus" -> {
                    // Location counts as enabled when either the GPS or the network provider is
                    // on.
                    val locationManager =
                        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    // Order matters: a disabled service wins over a granted permission, and the
                    // rationale check runs only when permission is missing. For example, after a
                    // refusal with "don't ask again" the rationale is false and the stored flag is
                    // true, giving deniedForever.
                    val status = when {
                        !locationEnabled -> "servicesDisabled"
                        activity.hasLocationPermission() -> "granted"
                        shouldShowLocationRationale() -> "denied"
                        // Before the first request the rationale check is false too.
                        !activity.getPreferences(Context.MODE_PRIVATE).getBoolean("locationRequested", false) -> "denied"
                        else -> "deniedForever"
                    }
                    result.success(status)
                }
                "requestCurrentPosition" -> {
                    // With permission already held, the activity answers the call itself through
                    // requestLocation.
                    if (activity.hasLocationPermission()) {
                        activity.requestLocation(result)
                    } else if (activity.pendingLocationResult != null) {
                        result.error(
                            "LOCATION_REQUEST_PENDING",
                            "Une demande de localisation est déjà en cours.",
                            null
                        )
                    } else {
                        // This branch never answers result itself; it is kept on the activity so
                        // the outcome of the permission dialog can be delivered later.
                        activity.pendingLocationResult = result
                        // Written before the dialog opens; permissionStatus reads this flag to
                        // tell a not-yet-asked denial from deniedForever.
                        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("locationRequested", true).apply()
                        // Fine and coarse location are requested together under request code 1401.
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ),
                            1401
                        )
                    }
                }
                "startMissionTracking" -> {
                    if (!activity.hasLocationPermission()) {
                        result.error(
                            "LOCATION_PERMISSION_MISSING",
                            "Autorisation manquante.",
                            null
                        )
                    } else {
                        // A missing missionName becomes an empty string and is still passed as the
                        // intent extra.
                        val missionName = call.argument<String>("missionName") ?: ""
                        val serviceIntent = Intent(
                            activity,
                            MissionLocationForegroundService::class.java
                        ).putExtra("missionName", missionName)
                        // From API 26 a service meant for the foreground must be started through
                        // startForegroundService; older versions use a plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(activity, serviceIntent)
                        } else {
                            activity.startService(serviceIntent)
                        }
                        // true reports only that the start was issued, not that the service is
                        // running.
                        result.success(true)
                    }
                }
                "stopMissionTracking" -> {
                    // stopService is sent whether or not the service was started, and the answer
                    // is true either way.
                    activity.stopService(
                        Intent(activity, MissionLocationForegroundService::class.java)
                    )
                    result.success(true)
                }
                "openAppSettings" -> {
                    // Opens this app's details page in system settings through a package: URI
                    // built from the activity's package name.
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                    result.success(true)
                }
                "openLocationSettings" -> {
                    activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    result.success(true)
                }
                else -> result.notImplemented()
            }
            1 -> when (call.method) {
                "startRecording" -> {
                    val path = call.argument<String>("path")
                    // isNullOrBlank also smart-casts path to non-null for the calls below.
                    if (path.isNullOrBlank()) {
                        result.error("AUDIO_PATH_MISSING", "Chemin audio manquant.", null)
                    } else if (ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                        ) {
                        activity.startRecording(path, result)
                    } else {
                        // Without RECORD_AUDIO the path and result are stored on the activity and
                        // permission is requested with code 1402; the call is not answered here.
                        activity.pendingAudioResult = result
                        activity.audioFilePath = path
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            1402
                        )
                    }
                }
                "stopRecording" -> {
                    // Read before it is cleared so the success answer returns the path of the
                    // recording just stopped; it is null if nothing was recorded.
                    val path = activity.audioFilePath
                    try {
                        // MediaRecorder.stop can throw, for example when no data was recorded; the
                        // catch still releases and clears the recorder and path so the next
                        // recording starts fresh.
                        activity.mediaRecorder?.stop()
                        activity.mediaRecorder?.release()
                        activity.mediaRecorder = null
                        activity.audioFilePath = null
                        result.success(path)
                    } catch (error: Exception) {
                        activity.mediaRecorder?.release()
                        activity.mediaRecorder = null
                        activity.audioFilePath = null
                        result.error("AUDIO_STOP_FAILED", error.message, null)
                    }
                }
                "play" -> {
                    val path = call.argument<String>("path")
                    if (path.isNullOrBlank()) {
                        result.error("AUDIO_PATH_MISSING", "Chemin audio manquant.", null)
                    } else {
                        // The new player is created outside the try so the catch can release it if
                        // any setup step fails.
                        val player = MediaPlayer()
                        try {
                            // Any previous player is released first, so the activity only ever
                            // holds the newest player.
                            activity.mediaPlayer?.release()
                            player.setDataSource(path)
                            player.setOnCompletionListener(PlaybackCompletionListener())
                            // prepare is synchronous, so the duration is already known when
                            // success returns it in milliseconds.
                            player.prepare()
                            player.start()
                            activity.mediaPlayer = player
                            result.success(player.duration)
                        } catch (error: Exception) {
                            player.release()
                            // On failure both the new player and any previous one are released,
                            // and the activity is left with no player.
                            activity.mediaPlayer?.release()
                            activity.mediaPlayer = null
                            result.error("AUDIO_PLAYBACK_FAILED", error.message, null)
                        }
                    }
                }
                "resumePlayback" -> {
                    // With no player these calls do nothing but still answer success with null.
                    activity.mediaPlayer?.start()
                    result.success(null)
                }
                "pausePlayback" -> {
                    activity.mediaPlayer?.pause()
                    result.success(null)
                }
                "seekPlayback" -> {
                    // A missing positionMs seeks to 0, the start of the track.
                    activity.mediaPlayer?.seekTo(call.argument<Int>("positionMs") ?: 0)
                    result.success(null)
                }
                "stopPlayback" -> {
                    activity.mediaPlayer?.release()
                    activity.mediaPlayer = null
                    result.success(null)
                }
                "audioDuration" -> {
                    // audioDuration never answers with an error: a blank path, an unreadable file
                    // or missing metadata all give 0.
                    val path = call.argument<String>("path")
                    if (path.isNullOrBlank()) {
                        result.success(0)
                    } else {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(path)
                            val durationText = retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION
                            )
                            // The duration metadata is text in milliseconds; for example "12345"
                            // gives 12345, and a non-numeric value gives 0.
                            result.success(durationText?.toIntOrNull() ?: 0)
                        } catch (error: Exception) {
                            result.success(0)
                        } finally {
                            // The retriever is released on both the success and the failure path.
                            retriever.release()
                        }
                    }
                }
                "playbackState" -> result.success(
                    mapOf(
                        "positionMs" to (activity.mediaPlayer?.currentPosition ?: 0),
                        "durationMs" to (activity.mediaPlayer?.duration ?: 0),
                        "isPlaying" to (activity.mediaPlayer?.isPlaying ?: false)
                    )
                )
                else -> result.notImplemented()
            }
            0 -> when (call.method) {
                "isConfigured" -> {
                    // Reads the manifest meta-data of this app's own package.
                    val applicationInfo = activity.packageManager.getApplicationInfo(
                        activity.packageName,
                        PackageManager.GET_META_DATA
                    )
                    // Absent meta-data or an absent key both become an empty string.
                    val apiKey = applicationInfo.metaData?.getString("com.google.android.geo.API_KEY") ?: ""
                    // Configured only when the trimmed key is non-empty and differs from the
                    // placeholder text; for example "  " gives false.
                    result.success(apiKey.trim().isNotEmpty() && apiKey.trim() != "YOUR_ANDROID_GOOGLE_MAPS_API_KEY")
                }
                else -> result.notImplemented()
            }
        }
    }

    // Rationale check for fine location, with the API 31 lookup through PackageManager
    private fun shouldShowLocationRationale(): Boolean {
        // The rationale is asked for fine location only, even though coarse is requested alongside
        // it.
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        val sdk = Build.VERSION.SDK_INT
        if (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
            return false
        }
        // From API 32 the activity method is used directly; on API 31 exactly, PackageManager's
        // shouldShowRequestPermissionRationale is looked up by reflection and invoked on the
        // application's package manager.
        return when {
            sdk >= Build.VERSION_CODES.S_V2 -> activity.shouldShowRequestPermissionRationale(permission)
            sdk == Build.VERSION_CODES.S -> try {
                val packageManager = activity.application.packageManager
                PackageManager::class.java
                    .getMethod("shouldShowRequestPermissionRationale", String::class.java)
                    .invoke(packageManager, permission) as Boolean
            } catch (error: NoSuchMethodException) {
                // Each reflection failure (method missing, invocation throwing, or access denied)
                // falls back to the activity's own check, so the function still yields a Boolean.
                activity.shouldShowRequestPermissionRationale(permission)
            } catch (error: InvocationTargetException) {
                activity.shouldShowRequestPermissionRationale(permission)
            } catch (error: IllegalAccessException) {
                activity.shouldShowRequestPermissionRationale(permission)
            }
            else -> activity.shouldShowRequestPermissionRationale(permission)
        }
    }
}
