/*
 * Plays the quiz's short sounds (correct, wrong, tap, finish from res/raw) through a SoundPool and
 * gives haptic feedback through the Vibrator. When disabled (the user's sound setting), it stays
 * silent and does not vibrate. release() frees the pool when the screen goes away.
 */
package com.valtezo.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class SoundManager {

    private SoundPool pool;
    private final Vibrator vibrator;
    private final int sCorrect, sWrong, sTap, sFinish;
    private boolean enabled = true;

    public SoundManager(Context ctx) {
        pool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        sCorrect = pool.load(ctx, R.raw.correct, 1);
        sWrong = pool.load(ctx, R.raw.wrong, 1);
        sTap = pool.load(ctx, R.raw.tap, 1);
        sFinish = pool.load(ctx, R.raw.finish, 1);
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void correct() { play(sCorrect); }
    public void wrong() { play(sWrong); }
    public void tap() { play(sTap); }
    public void finish() { play(sFinish); }

    public void vibrate(long ms) {
        if (!enabled || vibrator == null || !vibrator.hasVibrator()) return;
        vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    public void release() {
        if (pool != null) pool.release();
        pool = null;
    }

    private void play(int soundId) {
        if (!enabled || pool == null) return;
        pool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
