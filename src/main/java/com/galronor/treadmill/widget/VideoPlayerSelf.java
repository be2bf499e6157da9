/*
 * Plays a looping video on a SurfaceView through one MediaPlayer at a time. videoPlayerStart opens
 * and prepares the file asynchronously on first use, and onPrepared starts playback only if
 * isWantPlay is still set. The surface callbacks keep mHolder current and attach or detach the
 * display, so the player gets the surface whether it is created before or after it. onRelease
 * drops the player, and the next videoPlayerStart opens the file again.
 */
package com.galronor.treadmill.widget;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Plays a scene video (looping) on a SurfaceView of the screen through MediaPlayer.
 * The surface is found by id in rootView, or in the activity when rootView is null.
 * A tap on the surface calls SurfaceViewClick; setSpeedCtrl follows the run speed with the
 * playback rate (BASE_SPEED km/h plays at 1.0x).
 */
public class VideoPlayerSelf implements SurfaceHolder.Callback {
    private static final String TAG = "VideoPlayerSelf";
    private static final float BASE_SPEED = 12f;  // 1 倍速对应的速度 (km/h)
    private static final float MIN_RATE = 0.5f;   // 最低播放倍速
    private static final float MAX_RATE = 2.0f;   // 最高播放倍速

    private final String mPath;
    private final SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;        // 可用的 surface, 未创建时为 null
    private MediaPlayer mMediaPlayer;
    /**
     * Gates isPlaying, start and rate calls until the current player has finished preparing.
     */
    private boolean isPrepared = false;
    private boolean isWantPlay = false;   // 准备好后是否播放
    /**
     * Kept between calls so a rate set while paused is applied by startPlay.
     */
    private float mRate = 1.0f;
    private SurfaceViewClick mSurfaceViewClick;

    public interface SurfaceViewClick {
        void onSurfaceViewClick();
    }

    public VideoPlayerSelf(Context context, int surfaceViewId, View rootView, String path) {
        mPath = path;
        // With rootView null, the context must be an Activity, and the id must name a SurfaceView
        // or the cast fails.
        mSurfaceView = rootView != null ? (SurfaceView) rootView.findViewById(surfaceViewId)
                : (SurfaceView) ((Activity) context).findViewById(surfaceViewId);
        mSurfaceView.getHolder().addCallback(this);
        // Takes a surface that already exists at construction, since addCallback reports only
        // later surface creation.
        if (mSurfaceView.getHolder().getSurface() != null && mSurfaceView.getHolder().getSurface().isValid()) {
            mHolder = mSurfaceView.getHolder();
        }
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSurfaceViewClick != null) {
                    mSurfaceViewClick.onSurfaceViewClick();
                }
            }
        });
    }

    public void setSurfaceViewClick(SurfaceViewClick surfaceViewClick) {
        mSurfaceViewClick = surfaceViewClick;
    }

    // 播放 (第一次时先打开视频文件)
    public void videoPlayerStart() {
        // Set before opening so the asynchronous onPrepared sees the request.
        isWantPlay = true;
        mSurfaceView.setVisibility(View.VISIBLE);
        // After onRelease the player is null, so this opens the file again.
        if (mMediaPlayer == null) {
            openVideo();
        } else if (isPrepared) {
            startPlay();
        }
    }

    // 暂停
    public void videoPlayerStartPause() {
        isWantPlay = false;
        if (mMediaPlayer != null && isPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    // 按速度 (km/h) 调整播放倍速
    public void setSpeedCtrl(int speed) {
        // Example: speed 6 gives 0.5x, speed 12 gives 1.0x, speed 30 gives 2.5 clamped to 2.0, and
        // speed 0 gives 0.5.
        mRate = Math.max(MIN_RATE, Math.min(MAX_RATE, speed / BASE_SPEED));
        // 暂停中设倍速会开始播放, 所以只在播放时设置, 其余在 startPlay 时生效
        if (mMediaPlayer != null && isPrepared && mMediaPlayer.isPlaying()) {
            applyRate();
        }
    }

    // 释放播放器
    public void onRelease() {
        isWantPlay = false;
        // With mMediaPlayer null afterwards, callbacks from the released player fail the identity
        // checks and are ignored.
        isPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void hideSurfaceView() {
        mSurfaceView.setVisibility(View.GONE);
    }

    private void openVideo() {
        MediaPlayer player = new MediaPlayer();
        try {
            // On failure the player is released and mMediaPlayer stays null, so a later
            // videoPlayerStart tries again.
            player.setDataSource(mPath);
        } catch (Exception e) {
            // 视频文件不存在或无法打开
            Log.e(TAG, "open video " + mPath + " failed: " + e);
            player.release();
            return;
        }
        mMediaPlayer = player;
        isPrepared = false;
        player.setLooping(true);
        if (mHolder != null) {
            // Without a surface yet, surfaceCreated attaches it later.
            player.setDisplay(mHolder);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ignores a player that has since been replaced or released.
                if (mp != mMediaPlayer) {
                    return;
                }
                isPrepared = true;
                if (isWantPlay) {
                    startPlay();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "play error what=" + what + " extra=" + extra);
                if (mp == mMediaPlayer) {
                    // An error on the current player releases it; the next start opens a new one.
                    onRelease();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // an OnCompletionListener.
                return true;
            }
        });
        try {
            // Returns at once; onPrepared runs when preparation finishes.
            player.prepareAsync();
        } catch (IllegalStateException e) {
            Log.e(TAG, "prepare " + mPath + " failed: " + e);
            onRelease();
        }
    }

    private void startPlay() {
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
        // Runs after every start, so a rate chosen while paused takes effect now.
        applyRate();
    }

    /**
     * A rejected rate is logged and playback goes on at the previous rate.
     */
    private void applyRate() {
        try {
            // 只设速度, 其余参数不变
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mRate));
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "set speed " + mRate + " failed: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Remembered so a player opened later is given this surface.
        mHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so no player renders into a destroyed surface; a new surface reattaches through
        // surfaceCreated.
        mHolder = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
