package r1

import android.media.MediaPlayer

// Rewinds a finished player to its start, so that it shows position 0 and plays again from there.
class PlaybackCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        player.seekTo(0)
    }
}
