/*
 * Shows a full-screen video overlay on top of the activity's content and plays one movie through a
 * MediaPlayer drawn onto a TextureView. init builds and attaches the views, registers on the
 * EventBus and as the back-button listener, and posts PauseUnityEvent. Playback begins only when
 * the TextureView reports its surface, through prepareAndStartVideoPlayer, which finds the movie
 * (a URI, an app-private copy of an asset or expansion-file entry, or a plain path) and sizes the
 * surface. Bus lifecycle events pause and resume playback and keep the position across pauses.
 * destroy releases the player and surface, removes the view, unregisters, posts ResumeUnityEvent
 * and then notifies the listener; it nulls mContext and the views, so the instance cannot be
 * reused afterwards.
 */
package com.renratia.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoPlayer implements RenraTiaGameActivity.BackButtonListener {
	private static final String TAG = "VideoPlayer";
	/**
	 * Used only on API levels up to JELLY_BEAN, where the curtain is hidden this many milliseconds
	 * after playback starts or a resume seek completes.
	 */
	private static final int SURFACE_CURTAIN_LAG = 300; // ms

	private ViewGroup mVideoRootContainer;
	private VideoPlayerProperties mProps;
	private Activity mContext;

	/**
	 * Set to true only as the last state change in destroy, so isFinished turns true only after
	 * teardown.
	 */
	private boolean finished = false;
	/**
	 * Set by onPause and cleared by onResume; while it is true, surface size changes do not
	 * restart playback.
	 */
	private boolean activityPaused = false;
	/**
	 * Set at the start of destroy, so a failed player creation after the missing-file path has
	 * already called destroy does not call it a second time.
	 */
	private boolean isDestroying = false;
	private VideoPlayerListener listener;

	private MediaPlayer mMediaPlayer;
	/**
	 * Holds the last percentage from the buffering listener; TBMediaPlayerControl serves it to the
	 * controller's progress bar.
	 */
	private int mBufferPercentage = 0;
	/**
	 * Set only when onPause actually paused a playing player, so a video paused from the controls
	 * does not auto-start on resume.
	 */
	private boolean shouldPlayAtResume = false;
	/**
	 * Holds -1 until the first pause; after a resume it is reset to 0, and only values above 0
	 * trigger a seek.
	 */
	private int pausedPosition = -1;

	private MediaController mMediaController;
	private TextureView mSurface;
	/**
	 * This Surface wraps the current SurfaceTexture and is owned here: it is released when a new
	 * one replaces it and again in destroy.
	 */
	private Surface mPlayerSurface;
	/**
	 * Painted in the background colour, this view covers the texture until the first frame
	 * renders, so the player's empty surface never shows.
	 */
	private View mSurfaceCurtain;
	private ImageButton mCloseButton;
	/**
	 * This layer takes every tap: it either closes the player or shows the controls, and it also
	 * handles the back key.
	 */
	private View mInputReceiver;

	/**
	 * Used only by logTime to stamp messages with wall-clock time down to milliseconds.
	 */
	private static final DateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Call this once per instance, before anything else; every other member assumes mContext,
	 * mProps and the views that it sets up.
	 */
	public void init(Activity activity, VideoPlayerProperties properties, final ViewGroup nativeGroup) {
		Logging.log(TAG, "VideoPlayer.init");

		this.mContext = activity;
		this.mProps = properties;

		EventBus.getDefault().register(this);

		if(mContext instanceof RenraTiaGameActivity) {
			((RenraTiaGameActivity)mContext).setBackButtonListener(this);
		}

		LayoutInflater inflater = LayoutInflater.from(mContext);
		// With a non-null nativeGroup, inflate attaches the layout to it and returns nativeGroup
		// itself, so the lookups, sizing and addView below apply to that group; with null, it
		// returns the layout's own root.
		mVideoRootContainer = (ViewGroup) inflater.inflate(R.layout.videoplayer, nativeGroup);
		mSurfaceCurtain = mVideoRootContainer.findViewById(R.id.video_texture_surface_curtain);

		mSurface = mVideoRootContainer.findViewById(R.id.video_texture_surface);
		mSurface.setSurfaceTextureListener(new TBSurfaceTextureListener());
		mCloseButton = mVideoRootContainer.findViewById(R.id.video_texture_close);

		// The container is pinned to the screen height reported by ViewUtil, with the width
		// matching its parent; onPrepared may replace these sizes later.
		Integer screenHeight = ViewUtil.getScreenResolution(activity).second;
		Logging.log(TAG, "Setting screen height to " + screenHeight);
		if(mVideoRootContainer.getLayoutParams() == null) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenHeight);
			mVideoRootContainer.setLayoutParams(params);
		} else {
			mVideoRootContainer.getLayoutParams().height = screenHeight;
		}
		mVideoRootContainer.requestLayout();

		Logging.log(TAG, "Setting background colors. Bg r: " + mProps.red + ", g: " + mProps.green + ", b: " + mProps.blue + ", a: " + mProps.alpha);

		View container = mVideoRootContainer.findViewById(R.id.video_texture_container);
		// Property channels are floats from 0 to 1, scaled to 0–255; for example, alpha 1.0 gives
		// 255 and red 0.5 gives 127.
		container.setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));
		// The curtain gets the same colour, so until the first frame it looks like the plain
		// background.
		mSurfaceCurtain.setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));

		if(mProps.showCloseButton) {
			mCloseButton.setOnClickListener(view -> onFinished());
		} else {
			mCloseButton.setVisibility(View.GONE);
		}

		// The pause event is paired with resumeUnity in destroy; every exit path goes through
		// destroy, so the two events stay balanced.
		pauseUnity();

		mInputReceiver = mVideoRootContainer.findViewById(R.id.video_texture_touchreceiver);
		mInputReceiver.setVisibility(View.VISIBLE);

		if(mProps.closeOnClick) {
			Logging.log(TAG,"close on click = true -> using touchReceiver layer");
			mInputReceiver.setOnClickListener(view -> {
				Logging.log(TAG, "touchReceiver.onClick()");
				onFinished();
			});
		} else {
			// Otherwise a tap on the layer shows the media controls (onTouchEvent).
			mInputReceiver.setOnTouchListener((view, event) -> onTouchEvent(event));
		}

		// Only the release of the back key closes the player; the key press and all other keys
		// return false, so they pass on unconsumed.
		mInputReceiver.setOnKeyListener((v, keyCode, event) -> {
			Logging.log(TAG, "Input receiver received key event.");
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				Logging.log(TAG, "InputReceiver received onKey() -> ");
				onFinished();
				return true;
			}

			return false;
		});

		// runOnUiThread runs at once when called on the UI thread and queues the work otherwise,
		// so the log line below can come before the view is actually added.
		mContext.runOnUiThread(() -> {
			ViewUtil.getRootContainer(activity).addView(mVideoRootContainer);
		});

		Logging.log(TAG, "View added.");
	}

	public void setVideoPlayerListener(VideoPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Removal in destroy uses this lookup: the parent of the leaf view under android.R.id.content.
	 */
	private ViewGroup getRootContainer()
	{
		return (ViewGroup) ViewUtil.getLeafView(mContext.findViewById(android.R.id.content)).getParent();
	}

	/**
	 * Truncates instead of rounding: 0.5 × 255 = 127.5, which gives 127.
	 */
	private int colorFromFloat(float value) {
		return (int)(value * 255);
	}

	/**
	 * Failures are only logged. The caller decides success by checking whether the destination
	 * file exists afterwards.
	 */
	private void copyFileFromAssets(String toFile, String fromFile) {
		InputStream inputStream = null;

		try {
			inputStream = mContext.getAssets().open(fromFile);
			copyVideo(inputStream, toFile);
		} catch (Exception e) {
			Logging.logError(TAG, "Exception while copying video file from assets.", e);
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					// Ignored.
				}
			}
		}
	}

	/**
	 * Reads from the main expansion zip for this app's version code, with patch version 0, looking
	 * under an "assets/" prefix; for example, "intro.mp4" is read as "assets/intro.mp4". When no
	 * zip is found, nothing is written.
	 */
	private void copyFileFromExpansionFile(String toFile, String fromFile) {
		ZipResourceFile expansionFile = null;
		try {
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, getVersionCode(), 0);
		} catch (IOException e) {
			Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
		}

		if(expansionFile != null) {
			InputStream isFromExpansionFile = null;
			try {
				isFromExpansionFile = expansionFile.getInputStream("assets/" + fromFile);
				copyVideo(isFromExpansionFile, toFile);
			} catch (IOException e) {
				Logging.logError(TAG, "Exception while trying to read " + fromFile + " from expansion file.", e);
			} finally {
				if(isFromExpansionFile != null) {
					try {
						isFromExpansionFile.close();
					} catch (Exception e) {
						// Ignored.
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the package lookup throws, so the expansion lookup then asks for version 0.
	 */
	private int getVersionCode() {
		int version = 0;

		try {
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Falls back to version 0.
		}

		return version;
	}

	/**
	 * Copies in 1 KB chunks and closes both streams whatever happens; the result is true only
	 * after the whole input has been written and flushed.
	 */
	private Boolean copyVideo(InputStream inputStream, String toFile) {
		BufferedOutputStream outFile = null;
		Boolean success = false;

		try {
			outFile = new BufferedOutputStream(new FileOutputStream(new File(toFile)));
			Logging.log(TAG, "Created fileoutputstream for video.");

			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outFile.write(buffer, 0, length);
			}
			outFile.flush();

			success = true;
		} catch (IOException e) {
			Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					// Ignored.
				}
			}

			if(outFile != null) {
				try {
					outFile.close();
				} catch (Exception e) {
					// Ignored.
				}
			}
			// A partial copy is removed, so the existence check does not take it for the video.
			if(!success) {
				new File(toFile).delete();
			}
		}
		return success;
	}

	/**
	 * Restarts playback only when onPause stopped a playing video; the saved position is restored
	 * first, so playback continues where it stopped.
	 */
	private void onResume() {
		Logging.log(TAG, "onActivityResume()");
		if(shouldPlayAtResume) {
			shouldPlayAtResume = false;
			if(pausedPosition > 0) {
				mMediaPlayer.seekTo(pausedPosition);
				pausedPosition = 0;
			}
			mMediaPlayer.start();
		}
		activityPaused = false;
	}

	/**
	 * Receives the activity lifecycle forwarded over the EventBus; other event kinds are ignored.
	 */
	@Subscribe
	public void onLifecycleEvent(Events.OnLifecycleEvent event) {
		switch (event.getEvent()) {
			case PAUSE:
				onPause();
				break;
			case RESUME:
				onResume();
				break;
			case DESTROY:
				onDestroy();
				break;
			default:
				break;
		}
	}

	/**
	 * Forwards the new configuration to the TextureView and asks it for a fresh layout; the video
	 * size computed in onPrepared is not recalculated here.
	 */
	@Subscribe
	public void onConfigurationChanged(Events.OnConfigurationChangedEvent event) {
		Logging.log(TAG, "configurationChanged.");

		if(mSurface != null) {
			mSurface.dispatchConfigurationChanged(event.getNewConfig());
			mSurface.requestLayout();
			mSurface.invalidate();
		}
	}

	/**
	 * Activity destruction ends playback the same way as a normal finish.
	 */
	public void onDestroy() {
		Logging.log(TAG, "onActivityDestroy()");
		onFinished();
	}

	public void onError() {
		destroy();
	}

	public void onFinished() {
		destroy();
	}

	/**
	 * Saves the position only while the video is playing; a video paused from the controls leaves
	 * shouldPlayAtResume false and pausedPosition unchanged.
	 */
	public void onPause() {
		Logging.log(TAG, "onActivityPause()");

		activityPaused = true;

		if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			shouldPlayAtResume = true;
			pausedPosition = mMediaPlayer.getCurrentPosition();
			mMediaPlayer.pause();
		}
	}

	/**
	 * The player is stopped and released before its Surface is released, and the listener is told
	 * last, after every field is cleared, so isFinished already returns true when the listener
	 * runs.
	 */
	private void destroy() {
		Logging.log(TAG, "destroy() -> Resuming unity and stopping media player");
		isDestroying = true;

		// The controller is hidden first, which stops its progress updates: TBMediaPlayerControl
		// calls mMediaPlayer without null checks, and the player is released and nulled below.
		if(mMediaController != null) {
			mMediaController.hide();
		}

		if(mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
		}
		if(mPlayerSurface != null) {
			mPlayerSurface.release();
			mPlayerSurface = null;
		}

		if(mSurface != null) {
			mSurface.setSurfaceTextureListener(null);
		}

		if(mCloseButton != null) {
			mCloseButton.setOnClickListener(null);
		}

		// A visible curtain means the first frame never rendered; RemoveOverlayEvent is posted
		// here the same way toggleCurtain posts it when hiding.
		if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE) {
			mSurfaceCurtain.setVisibility(View.GONE);
			EventBus.getDefault().post(new Events.RemoveOverlayEvent());
		}

		// After this, lifecycle and configuration events from the bus no longer reach this
		// instance.
		EventBus.getDefault().unregister(this);

		if(mContext instanceof RenraTiaGameActivity) {
			((RenraTiaGameActivity)mContext).setBackButtonListener(null);
		}

		Logging.log(TAG, "destroy() -> Removing view!");

		// Removes the overlay from the container found through getRootContainer, and not from the
		// one init added it to through ViewUtil.
		getRootContainer().removeView(mVideoRootContainer);
		getRootContainer().requestLayout();

		resumeUnity();

		mMediaPlayer = null;
		mMediaController = null;
		mSurface = null;
		mSurfaceCurtain = null;
		mCloseButton = null;
		mVideoRootContainer = null;
		mInputReceiver = null;
		mBufferPercentage = 0;
		finished = true;
		mContext = null;

		if(listener != null){
			listener.onVideoFinished();
		}
	}

	private void pauseUnity() {
		Logging.log(TAG, "Posting pauseUnity event");
		EventBus.getDefault().post(new Events.PauseUnityEvent());
	}

	private void resumeUnity() {
		Logging.log(TAG, "Posting resumeUnity event");
		EventBus.getDefault().post(new Events.ResumeUnityEvent());
	}

	/**
	 * Returning true tells the activity that this back press is consumed.
	 */
	@Override
	public boolean onBackButtonPressed() {
		Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from RenraTiaNativeActivity:");
		onFinished();
		return true;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Shows the controls for 5000 ms when they exist and taps are not set to close the player;
	 * returning false lets the touch continue to the view's own handling.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if(!mProps.closeOnClick && mMediaController != null) {
			mMediaController.show(5000);
		}

		// TouchEvent is not handled here, let parent handle it.
		return false;
	}

	/**
	 * Adapter that reads the mMediaPlayer field at each call, so the controller always drives
	 * whichever player is current; seeking back is allowed only past position 0, and seeking
	 * forward only before the duration.
	 */
	private final class TBMediaPlayerControl implements MediaController.MediaPlayerControl {
		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return mMediaPlayer.getCurrentPosition() > 0;
		}

		@Override
		public boolean canSeekForward() {
			return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration();
		}

		@Override
		public int getAudioSessionId() {
			// Returns 0 when there is no player.
			return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
		}

		@Override
		public int getBufferPercentage() {
			return mBufferPercentage;
		}

		@Override
		public int getCurrentPosition() {
			return mMediaPlayer.getCurrentPosition();
		}

		@Override
		public int getDuration() {
			return mMediaPlayer.getDuration();
		}

		@Override
		public boolean isPlaying() {
			return mMediaPlayer.isPlaying();
		}

		@Override
		public void pause() {
			mMediaPlayer.pause();
		}

		@Override
		public void seekTo(int milliseconds) {
			mMediaPlayer.seekTo(milliseconds);
		}

		@Override
		public void start() {
			mMediaPlayer.start();
		}
	}

	/**
	 * Bridges TextureView surface callbacks to prepareAndStartVideoPlayer: the first available
	 * surface creates the player, and later size changes hand it a new Surface.
	 */
	private final class TBSurfaceTextureListener implements TextureView.SurfaceTextureListener {
		private int updateCount = 0;

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
			Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");
			prepareAndStartVideoPlayer(new Surface(surfaceTexture));
		}

		/**
		 * Each size change wraps the texture in a new Surface and passes it to the player, which
		 * may also start playback; this is skipped while the activity is paused, so playback does
		 * not start in the background.
		 */
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
			Logging.log(TAG, "onSurfaceTextureSizeChanged");

			if(!activityPaused) {
				prepareAndStartVideoPlayer(new Surface(surfaceTexture));
			}
		}

		/**
		 * Returning true lets the TextureView release the SurfaceTexture.
		 */
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			Logging.log(TAG, "onSurfaceTextureDestroyed");
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		}
	}

	/**
	 * Logs key events and then passes them on unchanged; MediaController's own handling of the
	 * back key hides the controls.
	 */
	private class TBMediaController extends MediaController {
		public TBMediaController(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			Logging.log(TAG, "MediaController.dispatchKeyEvent. Event action: " + event.getAction());
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				Logging.log(TAG, "MediaController received back button event.");
			}
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * The existing-player branch swaps in the new surface and resumes playback; the other branch
	 * finds the movie, creates the player and attaches its listeners. MediaPlayer.create returns
	 * null when it cannot open the source, and that ends in destroy.
	 */
	private void prepareAndStartVideoPlayer(Surface surface) {
		Logging.log(TAG, "prepareAndStartVideoPlayer() -> called.");
		if(mPlayerSurface != null) {
			mPlayerSurface.release();
		}
		mPlayerSurface = surface;
		if(mMediaPlayer != null) {
			Logging.log(TAG, "prepareAndStartVideoPlayer() -> mMediaPlayer is not null. probably ready to play. Paused position: " + pausedPosition + ", file length: " + mMediaPlayer.getDuration());
			mMediaPlayer.setSurface(surface);

			// Resumes at the saved position only when it lies inside the video: with
			// pausedPosition 42000 and a duration of 120000, it seeks and then starts; with -1 or
			// 0, it starts directly.
			if (pausedPosition > 0 && mMediaPlayer.getDuration() > pausedPosition) {
				mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Starting inside the callback makes playback begin only after the seek
						// lands; clearing the listener keeps later seeks from the controls from
						// triggering it again.
						mp.start();
						pausedPosition = 0;
						logTime("MediaPlayer.onSeekComplete");
						mMediaPlayer.setOnSeekCompleteListener(null);
						if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							toggleCurtain(false, SURFACE_CURTAIN_LAG);
						}
					}
				});
				mMediaPlayer.seekTo(pausedPosition);
			} else {
				logTime("MediaPlayer not null and starting....");
				mMediaPlayer.start();
				if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					toggleCurtain(false, SURFACE_CURTAIN_LAG);
				}
			}
		} else {
			Logging.log(TAG, "prepareAndStartVideoPlayer() -> MediaPlayer is null, creating new....");
			// The source is tried in this order: the URI as given when isAbsolutePath is set;
			// otherwise an app-private copy of the asset or expansion entry; and last, the string
			// as a path of a file that already exists.
			if(mProps.isAbsolutePath) {
				Logging.log(TAG, "Treating " + mProps.movieUri + " as an absolute path.");
				mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
			} else {
				String success = getFilePathFromAssets(mProps.movieUri);
				if (success != null) {
					Logging.log(TAG, "prepareAndStartVideoPlayer() -> Setting video uri to " + success);
					mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(success));
				} else {
					Logging.logError(TAG, "prepareAndStartVideoPlayer() -> Failed to get file path from assets for file: " + mProps.movieUri);
					File absoluteFile = new File(mProps.movieUri);
					if(absoluteFile.exists()) {
						Logging.logWarning(TAG, "prepareAndStartVideoPlayer() -> Using path " + mProps.movieUri + " as absolute path. Please update referencing call to add correct prop.");
						mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
					} else {
						Logging.logError(TAG, "And path is not absolute");
						// destroy has already run at this point, so the null check below sees
						// isDestroying and returns without calling it again.
						destroy();
					}
				}
			}

			if(mMediaPlayer == null) {
				Logging.log(TAG, "Failed to create MediaPlayer. Will destroy VideoPlayer instance.");
				if(!isDestroying) {
					destroy();
				}
				return;
			}

			// On the first rendered frame the curtain is hidden at once: a delay of -1 takes the
			// branch in toggleCurtain with no delay.
			mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
						Logging.log(TAG, "onInfo(MEDIA_INFO_VIDEO_RENDERING_START): " + extra);
						toggleCurtain(false, -1);
					}
					return false;
				}
			});

			mMediaPlayer.setSurface(surface);

			// The controls are created only when showUi is set; they are anchored to the texture,
			// and onPrepared enables them.
			if(mProps.showUi) {
				mMediaController = new TBMediaController(mContext);
				mMediaController.setAnchorView(mSurface);
				TBMediaPlayerControl mediaPlayerControl = new TBMediaPlayerControl();
				mMediaController.setMediaPlayer(mediaPlayerControl);
			}

			// startPos is in seconds; for example, 12 becomes a seek to 12000 ms.
			if(mProps.startPos > 0) {
				mMediaPlayer.seekTo(mProps.startPos * 1000);
			}

			mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					mBufferPercentage = percent;
				}
			});

			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					logTime("MediaPlayer.onPrepared()");

					// Handler() binds to the looper of the thread running onPrepared, so the
					// enabling runs later on that same thread.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							Logging.log(TAG, "onPrepared() -> enabling media controller");
							if(mMediaController != null) {
								mMediaController.setEnabled(true);
							}
						}
					});

					// The casts assume the layout places the surface in a RelativeLayout and the
					// root container in a FrameLayout; any other parent type throws here.
					RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams)mSurface.getLayoutParams();
					FrameLayout.LayoutParams videoContainerLayoutParams = (FrameLayout.LayoutParams)mVideoRootContainer.getLayoutParams();

					float videoWidth = mp.getVideoWidth();
					float videoHeight = mp.getVideoHeight();

					float screenWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
					float screenHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();

					float videoAspect = videoWidth / videoHeight;
					float screenAspect = screenWidth / screenHeight;

					if(mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FIT) {
						Logging.log(TAG, "onPrepared() -> AspectFit. Screen w: " + screenWidth + ", h: " + screenHeight + ". Video w: " + videoWidth + ", h: " + videoHeight);

						// ASPECT_FIT sizes only the surface. On a 1920×1080 screen (aspect 1.778),
						// a 640×480 video (aspect 1.333) is not wider, so it gets 1080 × 1.333 =
						// 1440 wide and 1080 high.
						if (videoAspect > screenAspect) {
							surfaceLayoutParams.width = (int) screenWidth;
							surfaceLayoutParams.height = (int) (screenWidth / videoAspect);
						} else {
							surfaceLayoutParams.width = (int) (screenHeight * videoAspect);
							surfaceLayoutParams.height = (int) (screenHeight);
						}
					} else if(mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FILL) {
						// ASPECT_FILL scales by the larger ratio so that the video covers the
						// screen. On a 1920×1080 screen, a 640×480 video gives wRatio 3 and hRatio
						// 2.25, so it becomes 1920×1440. That leaves a vertical overflow of 360,
						// which becomes margins of -180 at the top and bottom, and horizontal
						// margins of 0.
						float ratio;
						float wRatio = screenWidth / videoWidth;
						float hRatio = screenHeight / videoHeight;

						if(wRatio > hRatio) {
							ratio = wRatio;
						} else {
							ratio = hRatio;
						}

						float targetWidth = videoWidth * ratio;
						float targetHeight = videoHeight * ratio;

						float horizontalOverflow = targetWidth - screenWidth;
						int horizontalMargin = (horizontalOverflow > 0 ? (int) (horizontalOverflow / 2) : 0);
						horizontalMargin = 0 - horizontalMargin;

						float verticalOverflow = targetHeight - screenHeight;
						int verticalMargin = (verticalOverflow > 0 ? (int) (verticalOverflow / 2) : 0);
						verticalMargin = 0 - verticalMargin;

						Logging.log(TAG, String.format("onPrepared() -> AspectFill. Screen w: %s, h: %s. Video w: %s, h: %s. wRatio: %s, hRatio: %s, Ratio: %s. Set w: %s, h: %s, Margins horizontal: %s, vertical: %s", screenWidth, screenHeight, videoWidth, videoHeight, wRatio, hRatio, ratio, targetWidth, targetHeight, horizontalMargin, verticalMargin));
						videoContainerLayoutParams.width = surfaceLayoutParams.width = (int) targetWidth;
						videoContainerLayoutParams.height = surfaceLayoutParams.height = (int) targetHeight;
						videoContainerLayoutParams.gravity = Gravity.CENTER;

						// Margins are never positive here, so they are set only when at least one
						// of them is negative.
						if(horizontalMargin >= 0 && verticalMargin >= 0) {
							// Nothing to do
						} else {
							Logging.log(TAG, "onPrepared() -> Setting negative margins on surface");
							surfaceLayoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);	// Negative margins because it's bigger than screen space
							videoContainerLayoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
						}
					} else {
						// Any other aspect value fits the video like ASPECT_FIT but also shrinks
						// the container to the video's size.
						if(videoAspect > screenAspect) {
							surfaceLayoutParams.width = (int) screenWidth;
							surfaceLayoutParams.height = (int) (screenWidth / videoAspect);

							videoContainerLayoutParams.width = surfaceLayoutParams.width;
							videoContainerLayoutParams.height = surfaceLayoutParams.height;
						} else {
							surfaceLayoutParams.width = (int) (screenHeight * videoAspect);
							surfaceLayoutParams.height = (int) screenHeight;

							videoContainerLayoutParams.width = surfaceLayoutParams.width;
							videoContainerLayoutParams.height = surfaceLayoutParams.height;
						}
					}

					Logging.log(TAG, "onPrepared() -> Video Layout size set to: width: " + surfaceLayoutParams.width + ", height: " + surfaceLayoutParams.height + ". Margins. l: " + surfaceLayoutParams.leftMargin + ", t: " + surfaceLayoutParams.topMargin + ", r: " + surfaceLayoutParams.rightMargin + ", b: " + surfaceLayoutParams.bottomMargin + ".");

					mSurface.setLayoutParams(surfaceLayoutParams);
					mVideoRootContainer.setLayoutParams(videoContainerLayoutParams);

					// setLayoutParams already requests a layout; the invalidate also triggers a
					// redraw of the container.
					mVideoRootContainer.postInvalidate();	// forces recalc of surface layout.
					logTime("onPrepared() -> Recalculating layout.");

					mp.start();
				}
			});

			mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					Logging.log(TAG, "onVideoSizeChangedListener(mp, " + width + ", " + height + ")");
				}
			});

			// Without closeOnFinish, the overlay stays up after the last frame until it is tapped,
			// closed or dismissed with back.
			if(mProps.closeOnFinish) {
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						onFinished();
					}
				});
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Copies into the app's files directory under the same relative name, for example "intro.mp4"
	 * to <filesDir>/intro.mp4. An existing copy is reused on later runs; otherwise assets are
	 * tried, then the expansion zip, and null is returned when neither produces the file.
	 */
	private String getFilePathFromAssets(String filePath) {

		String filesDir = mContext.getFilesDir().getAbsolutePath();
		String toFile = filesDir + "/" + filePath;

		File externalFile = new File(toFile);
		if (externalFile.exists()) {
			Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
			return externalFile.getAbsolutePath();
		} else {
			Logging.log(TAG, "Trying to copy file from assets to internal storage.");
			copyFileFromAssets(toFile, filePath);

			externalFile = new File(toFile);

			if(externalFile.exists()) {
				Logging.log(TAG, "File copied to internal storage. Returning " + externalFile.getAbsolutePath() + " for playing the file.");
				return externalFile.getAbsolutePath();
			} else {
				Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");

				copyFileFromExpansionFile(toFile, filePath);

				externalFile = new File(toFile);
				if(externalFile.exists()) {
					return externalFile.getAbsolutePath();
				} else {
					Logging.log(TAG, "Failed to find video file.");
				}

			}
		}

		return null;
	}

	private void logTime(String message) {
		Logging.log(TAG, String.format("TimeLog: %s -> %s", logFormat.format(new Date()), message));
	}

	/**
	 * true shows the curtain at once and needs it to be non-null. false always posts
	 * RemoveOverlayEvent first. An already-hidden curtain is left alone; a positive delay hides it
	 * after that time; with no delay, on devices whose model contains "Nexus" it fades out over
	 * 300 ms starting at 300 ms and is gone at 600 ms, and elsewhere it is hidden at once.
	 */
	public void toggleCurtain(boolean curtainVisible, long delay) {
		if(curtainVisible) {
			mSurfaceCurtain.setVisibility(View.VISIBLE);
		} else {
			EventBus.getDefault().post(new Events.RemoveOverlayEvent());
			if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.GONE) {
				// No need to do anything, curtain aint visible.
			} else if(delay > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The delayed steps check mContext and the curtain again, because destroy
						// may have nulled them during the wait.
						if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE && mContext != null) {
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Logging.log(TAG, "Setting curtain visibility to gone");
									mSurfaceCurtain.setVisibility(View.GONE);
								}
							});
						}

					}
				}, delay);
			} else {
				if (android.os.Build.MODEL.contains("Nexus")) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE && mContext != null) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Animation fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
										fadeOut.setDuration(300);
										mSurfaceCurtain.setAnimation(fadeOut);
										mSurfaceCurtain.startAnimation(fadeOut);
									}
								});
							}
						}
					}, 300);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE && mContext != null) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Logging.log(TAG, "Setting curtain visibility to gone");
										mSurfaceCurtain.setVisibility(View.GONE);
									}
								});
							}
						}
					}, 600);
				} else {
					mSurfaceCurtain.setVisibility(View.GONE);
				}
			}
		}
	}

	public interface VideoPlayerListener {
		void onVideoFinished();
	}
}
