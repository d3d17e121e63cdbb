/*
 * Inflates a play/pause button and a seek bar into a given view group and ties the seek bar to a
 * VideoView. The seek bar stays disabled, and its listener ignores events, until
 * setVideoLengthMillis supplies the duration. Bar positions from 0 to SEEK_MAX are scaled to
 * milliseconds of that duration. Dragging the bar pauses playback, and playback restarts when the
 * touch ends if it had been playing.
 */
package com.renratia.view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.renratia.R;

public class TBMediaController {
    private ImageButton mPausePlayButton;
    private SeekBar mSeekBar;
    private VideoView mVideoView;
    private ViewGroup mContainer;
    private long videoLengthMillis = -1;
    private boolean videoViewPrepared = false;
    private boolean shouldResumePlayer = false;
    /**
     * Resolution of the seek bar, independent of how long the video is.
     */
    private static final int SEEK_MAX = 1000;

    public TBMediaController(ViewGroup videoPlayFacade, VideoView videoView, Context context) {
        mVideoView = videoView;
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to videoPlayFacade and returns that
        // root, so mContainer is the facade itself.
        mContainer = (ViewGroup)layoutInflater.inflate(R.layout.mediacontroller_layout, videoPlayFacade);

        mPausePlayButton = mContainer.findViewById(R.id.mediacontroller_playpause);
        mSeekBar = mContainer.findViewById(R.id.mediacontroller_seekbar);
        init();
    }

    private void onDestroy() {
        videoViewPrepared = false;
        mVideoView.setOnPreparedListener(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mVideoView.setOnInfoListener(null);
        }
        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(null);
        mVideoView =  null;
        mSeekBar = null;
        mPausePlayButton = null;
    }

    /**
     * Resets the bar to position 0 and disables it until a duration is known.
     */
    public void init() {
        mPausePlayButton.setImageResource(android.R.drawable.ic_media_play);
        mSeekBar.setMax(SEEK_MAX);
        mSeekBar.setProgress(0);
        mSeekBar.setOnSeekBarChangeListener(new TBOnSeekBarChangeListener());
        mSeekBar.setEnabled(false);
    }

    /**
     * Must be called once the video length is known, since seek events are ignored until then.
     */
    public void setVideoLengthMillis(long videoLengthMillis) {
        this.videoLengthMillis = videoLengthMillis;
        mSeekBar.setEnabled(true);
        videoViewPrepared = true;
    }

    private final class TBOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!videoViewPrepared) {
                return;
            }
            // Maps the position to a time even when the change did not come from the user. For
            // example, with a 90000 ms video, progress 250 gives 0.25 × 90000 = 22500 ms.
            mVideoView.seekTo((int)(videoLengthMillis * (progress / (float) SEEK_MAX)));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (!videoViewPrepared) {
                return;
            }

            // The player is paused only if it was playing, and the flag records that it must be
            // restarted after the drag.
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                shouldResumePlayer = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!videoViewPrepared) {
                return;
            }

            // The flag is cleared before restarting, so a drag that begins while paused does not
            // start playback.
            if (shouldResumePlayer) {
                shouldResumePlayer = false;
                mVideoView.start();
            }
        }
    }
}
