/*
 * Runs LiveDownloadService under Robolectric against recordings written into a temporary folder,
 * whose path reaches the downloader through the system property gensee.vod.site. Tests drive the
 * service with broadcasts whose actions share one prefix and carry a vodId extra. They then read
 * back the stored state through DatabaseUtil and the recording list that the service broadcasts as
 * notifyWTKlist. Broadcasts reach receivers only when the main looper runs, so every helper idles
 * it, and await also sleeps so the downloader's thread has time to post its reports.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String ACTION = "com.solvito.xinliZX.tiku.live.vod.";
	/**
	 * The two recordings are 300 KiB and 100 KiB, so the length of a copied file tells which
	 * recording it came from.
	 */
	private static final int ONE = 300 * 1024, TWO = 100 * 1024;

	@Rule
	public TemporaryFolder site = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	private final DatabaseUtil db = new DatabaseUtil(app);
	private Intent list;
	private ServiceController<LiveDownloadService> service;

	@Before
	public void startService() throws IOException {
		// The downloader looks up each id as a subfolder of this folder; the property is shared by
		// the whole JVM, so stopService clears it again.
		System.setProperty("gensee.vod.site", site.getRoot().getPath());
		recording("v1", "lecture one.mp4", ONE);
		recording("v2", "lecture two.mp4", TWO);
		// Only the latest list broadcast is kept; lastList reads it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				list = intent;
			}
		}, new IntentFilter(ACTION + "notifyWTKlist"), Context.RECEIVER_NOT_EXPORTED);
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void stopService() {
		service.destroy();
		System.clearProperty("gensee.vod.site");
	}

	private void recording(String id, String subject, int size) throws IOException {
		// Each recording is a folder named by its id that holds one zero-filled file named by its
		// subject, for example v1/lecture one.mp4 of 307200 bytes.
		Files.write(new File(site.newFolder(id), subject).toPath(), new byte[size]);
	}

	/** a broadcast that the main thread delivers when it runs next */
	private void post(String action, String id) {
		app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", id));
	}

	/** one broadcast of that action for each id, all of them delivered before the downloader's reports */
	private void send(String action, String... ids) {
		for (String id : ids) {
			post(action, id);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the main thread take the downloader's reports until the database holds that status for the recording */
	private LiveVod await(String id, VodDownLoadStatus status) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, so it waits about five seconds before failing; the
		// stored status is compared as the decimal text of getStatus().
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			LiveVod vod = db.queryByVodId(id);
			if (vod.status.equals(status.getStatus() + "")) {
				return vod;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(id + " is not " + status);
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		// Needs a notifyWTKlist broadcast to have arrived first, since list starts null; the cast
		// is unchecked because the extra comes back as a Serializable.
		return (List<VodDownEntity>) list.getSerializableExtra("vodentity");
	}

	@Test
	public void downloadsRecordingsStoresTheirStateBroadcastsTheListAndDeletes() throws Exception {
		// The stored localPath must point at a copy of full length, 307200 bytes for v1 and 102400
		// for v2.
		send("add", "v1", "v2");
		assertEquals(ONE, new File(await("v1", VodDownLoadStatus.FINISH).localPath).length());
		File two = new File(await("v2", VodDownLoadStatus.FINISH).localPath);
		assertEquals(TWO, two.length());

		// The test expects this action to answer with a notifyWTKlist broadcast that lists both
		// recordings in the order they were added; its vodId is left empty.
		send("notifylist.service", "");
		List<VodDownEntity> list = lastList();
		assertEquals(2, list.size());
		VodDownEntity one = list.get(0);
		assertEquals("v1", one.getDownloadId);
		assertEquals("lecture one.mp4", one.getVodSubject);
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), one.getnStatus);
		assertEquals(100, one.getnPercent);
		assertEquals(ONE, one.getnLength);
		assertEquals("v2", list.get(1).getDownloadId);

		// delete takes its ids as a list under vodlist rather than as one vodId; it must remove
		// the copied file and broadcast the shorter list.
		app.sendBroadcast(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(List.of("v2"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(two.exists());
		assertEquals(1, lastList().size());
	}

	@Test
	public void answersEachErrorWithItsToast() throws IOException {
		// A plain file named vod in the app's files folder blocks the download folder the service
		// is expected to use, which must give the SD-card toast.
		File folder = new File(app.getFilesDir(), "vod");
		assertTrue(folder.createNewFile());
		send("add", "v1");
		assertEquals("SD卡异常", ShadowToast.getTextOfLatestToast());
		// The file is removed so that the later cases get past the folder check.
		assertTrue(folder.delete());

		// The cases then go in turn through an empty id, an id with no folder on the site, a
		// second add of an id already queued, and no site at all.
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send("add", "v3");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		// The first v1 in this batch is queued, so only the second one is the duplicate.
		send("add", "v1", "v1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// The property is cleared here rather than only in stopService, so that v2, which does
		// exist on the site, fails only because no site is named.
		System.clearProperty("gensee.vod.site");
		send("add", "v2");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopsAWaitingDownloadUntilItBeginsAgain() throws Exception {
		// Both adds and the stop are queued before the looper runs, so v2 is stopped while it
		// still waits behind v1.
		post("add", "v1");
		post("add", "v2");
		send("stop", "v2");
		await("v1", VodDownLoadStatus.FINISH);
		// The stopped entry shows in the list with STOP, yet it has no row in the database, so its
		// stored status stays the empty default.
		assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(1).getnStatus);
		assertEquals("", db.queryByVodId("v2").status);

		// begin must queue v2 again and carry it through to FINISH.
		send("begin", "v2");
		await("v2", VodDownLoadStatus.FINISH);
	}

	@Test
	public void aServiceCreatedAgainResumesWhatWasLeftUnfinished() throws Exception {
		post("add", "v1");
		post("add", "v2");
		// Only the two adds run, so the service is destroyed while v2 is still waiting and before
		// it has any stored state.
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		service.destroy();
		assertEquals("", db.queryByVodId("v2").status);

		// A new service over the same download folder must resume both recordings without being
		// asked again.
		service = Robolectric.buildService(LiveDownloadService.class).create();
		await("v1", VodDownLoadStatus.FINISH);
		await("v2", VodDownLoadStatus.FINISH);
	}
}
