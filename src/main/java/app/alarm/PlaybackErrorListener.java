/*
 * On a MediaPlayer error, logs what and extra, then calls stopPlayback to release the player and
 * cancel vibration.
 */
package app.alarm;

import android.media.MediaPlayer;
import android.util.Log;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final AlarmPlayer player;

    public PlaybackErrorListener(AlarmPlayer player) {
        this.player = player;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("AlarmPlayer", "播放出错: what=" + what + ", extra=" + extra);
        player.stopPlayback();
        // Returning false marks the error as unhandled, so MediaPlayer also calls the completion
        // listener, whose stopPlayback then only cancels vibration again.
        return false;
    }
}
