/*
 * Once playback completes, logs the event and calls stopPlayback, which releases the MediaPlayer
 * and cancels vibration.
 */
package app.alarm;

import android.media.MediaPlayer;
import android.util.Log;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AlarmPlayer player;

    public PlaybackCompletionListener(AlarmPlayer player) {
        this.player = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("AlarmPlayer", "音频播放完毕，释放资源");
        player.stopPlayback();
    }
}
