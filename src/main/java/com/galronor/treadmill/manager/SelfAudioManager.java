/*
 * Converts between a 0..max progress scale and the music stream's volume steps through the
 * platform AudioManager, and handles mute, focus and click sounds. A single instance keeps the
 * first Context it receives. init fills maxVolume and maxPro, and volumeUpOrDown divides by both,
 * so init has to run before that method. currentPro tracks the last progress value, and
 * volumeUpOrDown starts its step from it.
 */
package com.galronor.treadmill.manager;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.galronor.treadmill.util.Logger;

public class SelfAudioManager {

    private int maxVolume;

    /**
     * Stream volume saved when muting; -1 means nothing has been saved yet.
     */
    private int volValue = -1;

    private int currentPro;

    private int maxPro;

    private static SelfAudioManager instance;

    private AudioManager mAudioManager;

    private Context mContext;

    private SelfAudioManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only the first call's context is kept; later arguments are ignored unless init is called.
     */
    public static SelfAudioManager getInstance(Context context) {
        if (instance == null) {
            instance = new SelfAudioManager(context);
        }
        return instance;
    }

    /**
     * 获取当前音量
     *
     * @param maxProgress seekbar 的最大值
     */
    public int getCurrentPro(int maxProgress) {
        // Multiplies before the integer division so small steps are not lost, e.g. step 5 of max
        // 15 with maxProgress 100 gives 500 / 15 = 33.
        currentPro = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                * maxProgress / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return currentPro;
    }

    /**
     * 设置音量大小
     *
     * @param progress    seekbar的当前进度
     * @param maxProgress seekbar的最大值
     */
    public void setAudioVolume(int progress, int maxProgress) {
        currentPro = progress;
        // Rounds to the nearest step, e.g. progress 50 of 100 with max 15 gives 7.5, which rounds
        // to 8.
        int streamVolume = Math.round(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                * progress * 1.0f / maxProgress);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void init(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The progress scale is fixed at 100 here, whatever maxProgress a seekbar passes to the
        // other methods.
        maxPro = 100;
        currentPro = getCurrentPro(maxPro);
    }

    /**
     * 开启或关闭应用点击声音,value (0 =关闭 ,1=开启)
     */
    public void setEffectsEnabled(int value) {
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, value);
    }

    public void playSoundEffect() {
    }

    /**
     * Raises the stream by two steps and lowers it by one in decAudioVolume; neither method
     * updates currentPro.
     */
    public void pulsAudioVolume() {

        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volume += 2;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void decAudioVolume() {
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volume -= 1;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void playClickSound() {
        mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    public void startMp3Play() {
        mAudioManager.abandonAudioFocus(null);
    }

    public void stopMp3Play() {
        if (mAudioManager.isMusicActive()) {
            // Transient focus is requested only while some music is already active; otherwise
            // nothing happens.
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public void setMute(boolean flag) {
        // Acts only when the requested state differs from the current one: unmuting first restores
        // the saved volume if there is one, and muting saves the volume before muting.
        if (isStreamMute() && !flag) {
            if (volValue != -1) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volValue, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_UNMUTE, 0);
        } else if (!isStreamMute() && flag) {//调静音
            volValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//保存当前音量
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_MUTE, 0);
        }
    }

    public boolean isStreamMute() {
        return mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    public void volumeUpOrDown(int flag) {
        // While muted, a change is ignored unless the tracked progress is zero.
        if (isStreamMute() && currentPro != 0) {
            return;
        }
        // Progress back to a step, e.g. currentPro 53 with max 15 gives 7.95, rounded to 8; a flag
        // of +1 then gives 9, clamped to 0..maxVolume.
        int curVolume = Math.round(currentPro * maxVolume * 1.0f / maxPro);
        curVolume = curVolume + flag;
        if (curVolume < 0) {
            curVolume = 0;
        } else if (curVolume > maxVolume) {
            curVolume = maxVolume;
        }
        // Converts the step back to a 0..maxPro progress using the stream's maxVolume, e.g. step 8
        // of 15 gives 800 / 15 = 53.
        currentPro = curVolume * maxPro / maxVolume;
        Logger.d("sss", "【最大音量】：" + maxVolume + "   【音量变化值】：" + flag + "   【当前音量】：currentPro == " + currentPro + " currV == " + curVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }
}
