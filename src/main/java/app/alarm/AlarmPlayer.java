/*
 * One final class plays several unrelated roles, chosen by kind and by the constructor used, and
 * reuses the untyped target and context fields for each. With kind 0 it drives an alarm: context
 * holds the foreground service and target the current MediaPlayer, which the play methods create
 * and stopPlayback releases along with any vibration. The default constructor makes both fields
 * synchronized weak maps, and notifyResults fails the TaskSource keys held in them. Kind 8 gathers
 * name=value strings for toString, and kind 10 passes a FontResult to a callback through an
 * executor.
 */
package app.alarm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseIntArray;

import com.example.prayer_app.AdhanForegroundService;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import api.StatusException;
import base.Provider;
import callbacks.Listener;
import common.AvailabilityChecker;
import compat.FontCallback;
import compat.Holder;
import compat.Payload;
import concurrent.CallbackExecutor;
import dispatch.ResultRunnable;
import fonts.FontResult;
import relay.FailureRunnable;
import tasks.TaskHandle;
import tasks.TaskListener;
import tasks.TaskSource;

public final class AlarmPlayer implements TaskListener {
    // selects which of the merged roles this instance plays
    public final int kind;
    /**
     * Its meaning depends on the role: null or a MediaPlayer for kind 0, a map, an executor, a
     * Holder, the object that toString describes, or another AlarmPlayer for removeListener.
     */
    public Object target;
    public Object context;

    /**
     * Expects target to be an instance built by the default constructor and context to be a
     * TaskSource; once the source is removed from that instance's map, a later notifyResults there
     * no longer fails it.
     */
    @Override
    public void removeListener(TaskHandle task) {
        ((Map) ((AlarmPlayer) this.target).target).remove((TaskSource) this.context);
    }

    /**
     * Each map is copied under its own lock and then iterated, so callbacks run without holding a
     * lock. If failAll is true, every entry fails; otherwise only entries whose value is true fail.
     */
    public void notifyResults(boolean failAll, Status status) {
        HashMap contextCopy;
        HashMap targetCopy;
        // Collections.synchronizedMap locks on the wrapper itself, so synchronizing on it makes
        // each snapshot atomic against concurrent puts and removes.
        synchronized (this.context) {
            contextCopy = new HashMap((Map) this.context);
        }
        synchronized (this.target) {
            targetCopy = new HashMap((Map) this.target);
        }
        // Since a qualifying entry here throws, the target sources below get failed only when no
        // context entry qualifies.
        for (Map.Entry entry : (Set<Map.Entry>) contextCopy.entrySet()) {
            if (failAll || (Boolean) entry.getValue()) {
                // entries of this map are never of a supported type
                throw new ClassCastException();
            }
        }
        // Example: with failAll false and a snapshot {a=true, b=false}, only a gets a
        // StatusException wrapping status; with failAll true, both do. When failAll is false, a
        // null value throws on unboxing.
        for (Map.Entry entry : (Set<Map.Entry>) targetCopy.entrySet()) {
            if (failAll || (Boolean) entry.getValue()) {
                ((TaskSource) entry.getKey()).setFailure(new StatusException(status));
            }
        }
    }

    @Override
    public String toString() {
        // Only kind 8 builds its own text, the target's simple class name and then the entries in
        // insertion order inside braces. For example, class Foo with addEntry(3, "x") and
        // addEntry("y", "z") gives Foo{x=3, z=y}, and with no entries it gives Foo{}.
        switch (this.kind) {
            case 8:
                StringBuilder stringBuilder = new StringBuilder(100);
                stringBuilder.append(this.target.getClass().getSimpleName() + '{');
                int entryCount = ((ArrayList) this.context).size();
                for (int i = 0; i < entryCount; i++) {
                    stringBuilder.append((String) ((ArrayList) this.context).get(i));
                    if (i < entryCount - 1) {
                        stringBuilder.append(", ");
                    }
                }
                return stringBuilder.append('}').toString();
            default:
                return super.toString();
        }
    }

    public AlarmPlayer(int kind) {
        this.kind = kind;
        // Kind 9 pairs an empty SparseIntArray with the shared AvailabilityChecker instance. Every
        // other kind gets the two weak maps that notifyResults and removeListener expect, and
        // their keys drop out once nothing else references them.
        switch (this.kind) {
            case 9:
                this.context = new SparseIntArray();
                this.target = AvailabilityChecker.INSTANCE;
                break;
            default:
                this.context = Collections.synchronizedMap(new WeakHashMap());
                this.target = Collections.synchronizedMap(new WeakHashMap());
                break;
        }
    }

    public AlarmPlayer(int kind, boolean z2) {
        this.kind = kind;
    }

    public AlarmPlayer(Holder holder, Payload payload, int i) {
        this.kind = 6;
        this.target = holder;
        this.context = payload;
    }

    public AlarmPlayer(int kind, Object target, Object context) {
        this.kind = kind;
        this.target = target;
        this.context = context;
    }

    public AlarmPlayer(String str, Provider provider, Listener listener) {
        this.kind = 3;
        this.target = str;
        this.context = provider;
    }

    public AlarmPlayer(Object obj) {
        this.kind = 8;
        this.target = obj;
        this.context = new ArrayList();
    }

    public AlarmPlayer(FontCallback callback, CallbackExecutor executor) {
        this.kind = 10;
        this.context = callback;
        this.target = executor;
    }

    public AlarmPlayer(AdhanForegroundService adhanForegroundService) {
        this.kind = 0;
        this.context = adhanForegroundService;
    }

    public void addEntry(Object value, String name) {
        ((ArrayList) this.context).add(name + '=' + value);
    }

    public void submitTask(FontResult result) {
        CallbackExecutor executor = (CallbackExecutor) this.target;
        FontCallback callback = (FontCallback) this.context;
        // Code 0 delivers result.value; any other code goes to the callback's failure path. Either
        // way, the work is handed to the executor instead of running here.
        if (result.code == 0) {
            executor.execute(new ResultRunnable(callback, result.value, 10, false));
        } else {
            executor.execute(new FailureRunnable(callback, result.code));
        }
    }

    /**
     * Returns false on any exception, after releasing the half-built player, so the caller can fall
     * back to another sound. Looping means playback continues until stopPlayback.
     */
    public boolean playNotificationSound() {
        boolean played = true;
        try {
            // If context is not the service, the cast below throws and is caught, so the method
            // returns false.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            this.target = new MediaPlayer();
            // Attributes take effect only when set before prepare.
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
            ((MediaPlayer) this.target).setAudioAttributes(attributes);
            ((MediaPlayer) this.target).setDataSource((AdhanForegroundService) this.context, uri);
            ((MediaPlayer) this.target).setLooping(true);
            ((MediaPlayer) this.target).prepare();
            ((MediaPlayer) this.target).start();
            Log.d("AlarmPlayer", "通知铃声播放成功");
            attachPlaybackListeners();
        } catch (Exception e) {
            Log.w("AlarmPlayer", "通知铃声播放失败: " + e.getMessage());
            // Nulling target after release keeps stopPlayback and attachPlaybackListeners away
            // from a released player.
            if (this.target != null) ((MediaPlayer) this.target).release();
            this.target = null;
            played = false;
        }
        return played;
    }

    /**
     * Follows the same steps as playNotificationSound but uses the default alarm URI and
     * USAGE_ALARM, so the volume follows the alarm stream. On any exception it returns false with
     * target cleared.
     */
    public boolean playAlarmSound() {
        boolean played = true;
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            this.target = new MediaPlayer();
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();
            ((MediaPlayer) this.target).setAudioAttributes(attributes);
            ((MediaPlayer) this.target).setDataSource((AdhanForegroundService) this.context, uri);
            ((MediaPlayer) this.target).setLooping(true);
            ((MediaPlayer) this.target).prepare();
            ((MediaPlayer) this.target).start();
            Log.d("AlarmPlayer", "系统闹钟铃声播放成功");
            attachPlaybackListeners();
        } catch (Exception e) {
            Log.w("AlarmPlayer", "系统闹钟铃声播放失败: " + e.getMessage());
            if (this.target != null) ((MediaPlayer) this.target).release();
            this.target = null;
            played = false;
        }
        return played;
    }

    /**
     * Both listeners call stopPlayback, so an error or completion releases the player and cancels
     * vibration. The null checks skip attachment when no player exists.
     */
    public void attachPlaybackListeners() {
        if (this.target != null) ((MediaPlayer) this.target).setOnCompletionListener(new PlaybackCompletionListener(this));
        if (this.target != null) ((MediaPlayer) this.target).setOnErrorListener(new PlaybackErrorListener(this));
    }

    public void stopPlayback() {
        if (this.target != null) {
            try {
                // Stops only while playing, but release runs either way. Exceptions from a player
                // in an unexpected state are swallowed, so vibration is still cancelled below.
                if (((MediaPlayer) this.target).isPlaying()) {
                    ((MediaPlayer) this.target).stop();
                }
                ((MediaPlayer) this.target).release();
            } catch (Exception ignored) {}
        }
        this.target = null;
        try {
            // Cancels vibration even if none was started, so calling this without a player just
            // cancels vibration.
            Object vibratorService = ((AdhanForegroundService) this.context).getSystemService(Context.VIBRATOR_SERVICE);
            Vibrator vibrator = (vibratorService instanceof Vibrator) ? (Vibrator) vibratorService : null;
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ignored) {}
    }

    public void startVibration() {
        try {
            Object vibratorService = ((AdhanForegroundService) this.context).getSystemService(Context.VIBRATOR_SERVICE);
            Vibrator vibrator = (vibratorService instanceof Vibrator) ? (Vibrator) vibratorService : null;
            // A device without a vibrator only logs a warning.
            if (vibrator != null && vibrator.hasVibrator()) {
                // Timings alternate off and on, starting with off: no delay, then three 500 ms
                // pulses split by 300 ms pauses, 2100 ms in all. The -1 means the pattern plays
                // once.
                VibrationEffect effect = VibrationEffect.createWaveform(new long[]{0, 500, 300, 500, 300, 500}, -1);
                vibrator.vibrate(effect);
                Log.d("AlarmPlayer", "震动已启动");
            } else {
                Log.w("AlarmPlayer", "设备不支持震动");
            }
        } catch (Exception e) {
            Log.w("AlarmPlayer", "震动启动失败: " + e.getMessage());
        }
    }

}
