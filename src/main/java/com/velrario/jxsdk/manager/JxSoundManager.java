/*
 * Plays one background track at a time from the app's assets through a single MediaPlayer.
 * playBackgroundMusic saves the caller's context, and createMediaplayerFromAssets uses it to open
 * the asset, so the other playback methods have no player to act on until it has run. A player is
 * rebuilt only when the path changes; calling again with the same path restarts the existing
 * player from the start. mIsPaused marks a pause made by pauseBackgroundMusic, so resume restarts
 * only that kind of pause. end releases the player and restores every field to its initial value.
 */
package com.velrario.jxsdk.manager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.velrario.jxsdk.utils.FileUtils;

/**
 * @desc: 游戏声音管理
 */
public class JxSoundManager {

    private static final String TAG = "Bg_Music";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static JxSoundManager soundManager = null;
    private MediaPlayer mBackgroundMediaPlayer;
    private boolean mIsPaused;
    private String mCurrentPath;
    private Context mContext;


    /**
     * Volume kept across player rebuilds: each new player gets it, and initData resets it to 0.5.
     */
    private float mLeftVolume;
    private float mRightVolume;

    private JxSoundManager() {
        initData();
    }

    public static JxSoundManager getInstance() {
        if (soundManager == null) {
            soundManager = new JxSoundManager();
        }
        return soundManager;
    }

    public void playBackgroundMusic(final Context context, String path, boolean isLoop) {
        this.mContext = context;

        // On the first call there is no path yet, so a player is built. Later calls rebuild only
        // when the path differs, releasing the old player first.
        if (mCurrentPath == null) {
            mBackgroundMediaPlayer = this.createMediaplayerFromAssets(path);
            mCurrentPath = path;
        } else {
            if (!mCurrentPath.equals(path)) {
                if (mBackgroundMediaPlayer != null)
                    mBackgroundMediaPlayer.release();
                mBackgroundMediaPlayer = this.createMediaplayerFromAssets(path);
                mCurrentPath = path;
            }
        }

        // A null player means createMediaplayerFromAssets failed for this path, which it already
        // logged.
        if (mBackgroundMediaPlayer == null) {
            Log.e(TAG, "playBackgroundMusic: background media player is null");
        } else {
            // if the music is playing or resumed, we stop it
            mBackgroundMediaPlayer.stop();
            // set whether the music should loop
            mBackgroundMediaPlayer.setLooping(isLoop);

            // MediaPlayer must be prepared again after stop before it can start, which is why the
            // freshly prepared player is stopped and prepared a second time.
            try {
                mBackgroundMediaPlayer.prepare();
                mBackgroundMediaPlayer.seekTo(0);
                mBackgroundMediaPlayer.start();
                mIsPaused = false;
            } catch (Exception e) {
                // On failure, only a log line is written, and mIsPaused keeps its previous value.
                Log.e(TAG, "playBackgroundMusic: error state");
            }

        }
    }

    public void stopBackgroundMusic() {
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.stop();
            mIsPaused = false;
        }
    }

    public void pauseBackgroundMusic() {
        // The isPlaying check stops a pause from setting mIsPaused on a stopped player, which
        // would let resume call start on it.
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.pause();
            mIsPaused = true;
        }
    }

    public void resumeBackgroundMusic() {
        if (mBackgroundMediaPlayer != null && mIsPaused) {
            mBackgroundMediaPlayer.start();
            mIsPaused = false;
        }
    }

    /**
     * Restarts the current track from the beginning with the same stop, prepare, seek and start
     * steps that playBackgroundMusic uses.
     */
    public void rewindBackgroundMusic() {

        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.stop();
            try {
                mBackgroundMediaPlayer.prepare();
                mBackgroundMediaPlayer.seekTo(0);
                mBackgroundMediaPlayer.start();
                mIsPaused = false;
            } catch (Exception e) {
                Log.e(TAG, "rewindBackgroundMusic: error state");
            }

        }
    }

    public boolean isBackgroundMusicPlaying() {
        return mBackgroundMediaPlayer == null ? false : mBackgroundMediaPlayer.isPlaying();
    }

    public void end() {
        // initData then nulls the player field, so every other method behaves as if nothing was
        // ever played.
        if (mBackgroundMediaPlayer != null) mBackgroundMediaPlayer.release();

        initData();
    }

    public void setBackgroundVolume(float vol) {
        // The value is stored even with no player, so the next player built picks it up.
        mLeftVolume = mRightVolume = vol;
        if (mBackgroundMediaPlayer != null) mBackgroundMediaPlayer.setVolume(vol, vol);
    }

    private MediaPlayer createMediaplayerFromAssets(String path) {
        MediaPlayer mediaPlayer = null;
        AssetFileDescriptor fileDescriptor = null;
        try {
            // The asset is opened through the context saved by playBackgroundMusic, the only
            // caller of this method.
            fileDescriptor = mContext.getAssets().openFd(path);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            mediaPlayer.prepare();
            mediaPlayer.setVolume(mLeftVolume, mRightVolume);

        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            // On any failure the half-built player is released and null is returned instead.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = null;
        } finally {
            // FileUtils.close is reached with null when openFd itself failed.
            FileUtils.close(fileDescriptor);
        }

        return mediaPlayer;
    }

    private void initData() {
        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;
        mBackgroundMediaPlayer = null;
        mIsPaused = false;
        mCurrentPath = null;
    }

    /**
     * With no player this returns 0 even though a volume is stored; for example,
     * setBackgroundVolume(0.8f) before any playback still reads back 0.0.
     */
    public float getBackgroundVolume() {

        if (mBackgroundMediaPlayer != null) {
            return (mLeftVolume + mRightVolume) / 2;
        }
        return 0.0f;
    }
}
