/*
 * Drives MusicPlayService under Robolectric with broadcasts whose actions share one prefix, then
 * checks the ShadowMediaPlayer the service creates and the intents the service sends back. The
 * create listener captures that player and its shadow, and a receiver keeps the latest intent of
 * each action in sent. Some answers come from the service's own thread, so last polls for them.
 * The MediaInfo registered for each path sets the duration that the shadow player reports.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.xinliZX.tiku.action.";

	private final Context app = RuntimeEnvironment.getApplication();
	private final Map<String, Intent> sent = new HashMap<>();
	private MediaPlayer mediaPlayer;
	private ShadowMediaPlayer player;

	@Before
	public void startService() {
		// The listener is set before the service is created so that whichever player it makes is
		// caught; a later player replaces both fields.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> {
			mediaPlayer = created;
			player = shadow;
		});
		IntentFilter filter = new IntentFilter(ACTION + "PLAY_STATE");
		filter.addAction(ACTION + "PLAY_UPDATE_PROGRESS");
		filter.addAction(ACTION + "CURRENT_MUSIC_CHANGED");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.put(intent.getAction(), intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		Robolectric.buildService(MusicPlayService.class).create();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the last broadcast of that action, waiting for one from the service's own thread */
	private Intent last(String action) throws InterruptedException {
		// Tries up to 50 times, 100 ms apart, which is about five seconds, and returns null if
		// nothing arrives; an intent already kept is returned at once, even if it is older than
		// the step under test.
		for (int i = 0; i < 50 && !sent.containsKey(ACTION + action); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return sent.get(ACTION + action);
	}

	private void play(String path, int duration) throws InterruptedException {
		// MediaInfo(duration, 0) gives the shadow player that duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(duration, 0));
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
		// A new path must answer with playState 1 and the media's duration.
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(duration, last("PLAY_STATE").getIntExtra("playduration", 0));
	}

	@Test
	public void playsPausesSeeksAndCompletesALocalFile() throws InterruptedException {
		play("/sdcard/lecture.mp3", 5000);
		// The -1 default tells an absent extra apart from a real progress of 0.
		assertEquals(0, last("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", -1));

		send(new Intent(ACTION + "PAUSE"));
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		// newmedia false resumes the paused player instead of loading a path.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 3000));
		assertEquals(3000, player.getCurrentPositionRaw());
		// Two seconds of looper time from 3000 ms reach the 5000 ms end, after which playState 4
		// is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void aStreamSeeksOnlyWithinWhatItHasBuffered() throws InterruptedException {
		play("http://lectures.example/lecture.mp3", 10000);
		// the host's player hands on half of the stream buffered
		ReflectionHelpers.<OnBufferingUpdateListener>getField(mediaPlayer, "mOnBufferingUpdateListener").onBufferingUpdate(mediaPlayer, 50);
		// The buffered percentage is passed on unchanged as secondaryProgress.
		assertEquals(50, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));

		// With 50 percent of 10000 ms buffered, a seek to 6000 lies beyond the buffer and must
		// leave the position at 0, while 4000 lies within it and is applied.
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 6000));
		assertEquals(0, player.getCurrentPositionRaw());
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 4000));
		assertEquals(4000, player.getCurrentPositionRaw());
		// https prepares in the background
		String secure = "https://lectures.example/lecture.mp3";
		// A negative preparation delay stops the shadow player from finishing preparation by
		// itself, so the state stays where the service's call left it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(secure), new MediaInfo(1, -1));
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", secure));
		assertEquals(ShadowMediaPlayer.State.PREPARING, player.getState());
	}
}
