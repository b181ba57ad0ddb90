package ch.acrodog.rescue

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Looper
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import r1.NativeCallHandler

class MainActivity : FlutterActivity() {
    // Results kept while a permission dialog is open, answered in onRequestPermissionsResult.
    var pendingLocationResult: MethodChannel.Result? = null
    var pendingAudioResult: MethodChannel.Result? = null
    var mediaRecorder: MediaRecorder? = null
    var mediaPlayer: MediaPlayer? = null
    var audioFilePath: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "ch.acrodog.rescue/maps").setMethodCallHandler(NativeCallHandler(this, 0))
        MethodChannel(messenger, "ch.acrodog.rescue/audio").setMethodCallHandler(NativeCallHandler(this, 1))
        MethodChannel(messenger, "ch.acrodog.rescue/location").setMethodCallHandler(NativeCallHandler(this, 2))
    }

    fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Answers one current fix, from GPS or, when GPS is off, from the network provider.
    fun requestLocation(result: MethodChannel.Result) {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        locationManager.requestSingleUpdate(provider, { location ->
            result.success(
                mapOf(
                    "latitude" to location.latitude,
                    "longitude" to location.longitude,
                    "accuracy" to location.accuracy.toDouble()
                )
            )
        }, Looper.getMainLooper())
    }

    fun startRecording(path: String, result: MethodChannel.Result) {
        val recorder = MediaRecorder()
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(path)
            recorder.prepare()
            recorder.start()
            mediaRecorder = recorder
            audioFilePath = path
            result.success(true)
        } catch (error: Exception) {
            recorder.release()
            mediaRecorder = null
            audioFilePath = null
            result.error("AUDIO_RECORD_FAILED", error.message, null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            1401 -> pendingLocationResult?.let { result ->
                pendingLocationResult = null
                if (granted) {
                    requestLocation(result)
                } else {
                    result.error("LOCATION_PERMISSION_DENIED", "Autorisation refusée.", null)
                }
            }
            1402 -> pendingAudioResult?.let { result ->
                pendingAudioResult = null
                val path = audioFilePath
                if (granted && path != null) {
                    startRecording(path, result)
                } else {
                    audioFilePath = null
                    result.error("AUDIO_PERMISSION_DENIED", "Autorisation refusée.", null)
                }
            }
        }
    }
}
