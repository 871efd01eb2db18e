// Stand-in for the Gensee SDK's recording downloader, which no registry serves, nor its server: it copies
// recordings from the folder named by the system property gensee.vod.site (see README) into its own folder.
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);
		void onDLStart(String downLoadId);
		void onDLPosition(String downLoadId, int position);
		void onDLFinish(String downLoadId, String localPath);
		void onDLError(String downLoadId, int errCode);
		void onDLStop(String downLoadId);
	}

	private final OnDownloadListener listener;
	private final File folder;
	private final File listFile;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	// touched on the main thread only
	private final List<VodDownLoadEntity> entries = new ArrayList<>();
	private final LinkedList<VodDownLoadEntity> waiting = new LinkedList<>();
	private VodDownLoadEntity current;
	private boolean autoDownloadNext;
	private volatile boolean stopping;
	private volatile boolean released;

	@SuppressWarnings("unchecked")
	private VodDownLoader(OnDownloadListener listener, File folder) {
		this.listener = listener;
		this.folder = folder;
		listFile = new File(folder, "downloads.list");
		if (listFile.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
				entries.addAll((List<VodDownLoadEntity>) in.readObject());
			} catch (IOException | ClassNotFoundException e) {
				Log.w("VodDownLoader", e);
			}
		}
	}

	/** folder: where the recordings go; null for one in the app's own files */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String folder) {
		return new VodDownLoader(listener, folder == null ? new File(context.getFilesDir(), "vod") : new File(folder));
	}

	public void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<>(entries);
	}

	/** @return 0 queued or resumed, 1 already here, 3 no download folder, 4 no such recording, 5 no id, 6 no site */
	public int download(String downLoadId) {
		if (downLoadId == null || downLoadId.isEmpty()) {
			return 5;
		}
		String site = System.getProperty("gensee.vod.site");
		if (site == null || site.isEmpty()) {
			return 6;
		}
		File[] media = new File(site, downLoadId).listFiles(File::isFile);
		if (media == null || media.length == 0) {
			return 4;
		}
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return 3;
		}
		VodDownLoadEntity entity = find(downLoadId);
		if (entity != null && (entity == current || waiting.contains(entity))) {
			return 1;
		}
		if (entity == null) {
			entity = new VodDownLoadEntity(downLoadId, media[0].getName(), media[0].length());
			entries.add(entity);
		}
		entity.status = VodDownLoadStatus.WAIT.getStatus();
		waiting.add(entity);
		save();
		next();
		return 0;
	}

	public void stop(String downLoadId) {
		VodDownLoadEntity entity = find(downLoadId);
		if (entity == null) {
			return;
		}
		if (entity == current) {
			stopping = true;
		} else if (waiting.remove(entity)) {
			entity.status = VodDownLoadStatus.STOP.getStatus();
			save();
			listener.onDLStop(downLoadId);
		}
	}

	/** stops and removes those entries and their files */
	public void delete(List<String> downLoadIds) {
		for (String id : downLoadIds) {
			VodDownLoadEntity entity = find(id);
			if (entity == null) {
				continue;
			}
			if (entity == current) {
				stopping = true;
			}
			waiting.remove(entity);
			entries.remove(entity);
			localFile(entity).delete();
		}
		save();
	}

	public void release() {
		released = true;
		worker.shutdownNow();
	}

	private VodDownLoadEntity find(String downLoadId) {
		for (VodDownLoadEntity entity : entries) {
			if (entity.downLoadId.equals(downLoadId)) {
				return entity;
			}
		}
		return null;
	}

	private File localFile(VodDownLoadEntity entity) {
		return new File(folder, entity.downLoadId + "_" + entity.vodSubject);
	}

	private void next() {
		if (current != null || waiting.isEmpty()) {
			return;
		}
		final VodDownLoadEntity entity = current = waiting.poll();
		stopping = false;
		worker.execute(() -> copy(entity));
	}

	private void copy(VodDownLoadEntity entity) {
		String id = entity.downLoadId;
		File from = new File(new File(System.getProperty("gensee.vod.site", ""), id), entity.vodSubject);
		File to = localFile(entity);
		report(entity, VodDownLoadStatus.BEGIN, () -> listener.onDLPrepare(id));
		report(entity, VodDownLoadStatus.START, () -> listener.onDLStart(id));
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[64 * 1024];
			long done = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				if (stopping || released) {
					report(entity, VodDownLoadStatus.STOP, () -> listener.onDLStop(id));
					return;
				}
				out.write(buffer, 0, n);
				done += n;
				int percent = (int) (done * 100 / entity.length);
				if (percent != entity.percent) {
					entity.percent = percent;
					report(entity, VodDownLoadStatus.START, () -> listener.onDLPosition(id, percent));
				}
			}
		} catch (IOException e) {
			report(entity, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, 0));
			return;
		}
		report(entity, VodDownLoadStatus.FINISH, () -> listener.onDLFinish(id, to.getPath()));
	}

	/** on the main thread: keeps a changed status, tells the listener, and after an end goes on to the next */
	private void report(VodDownLoadEntity entity, VodDownLoadStatus status, Runnable callback) {
		main.post(() -> {
			if (released) {
				return;
			}
			if (entity.status != status.getStatus()) {
				entity.status = status.getStatus();
				save();
			}
			callback.run();
			if (status != VodDownLoadStatus.BEGIN && status != VodDownLoadStatus.START) {
				current = null;
				if (autoDownloadNext) {
					next();
				}
			}
		});
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(new ArrayList<>(entries));
		} catch (IOException e) {
			Log.w("VodDownLoader", e);
		}
	}
}
