/*
 * Runs in the background to drive the Gensee VodDownLoader for recorded live lessons. onCreate
 * resumes unfinished downloads and registers a receiver that forwards add, delete, begin and stop
 * actions to the downloader. The downloader reports back through the OnDownloadListener callbacks;
 * the status callbacks store the new state of that vod through DatabaseUtil and then call
 * notifyData, while onDLPosition only rebroadcasts. notifyData copies the downloader's whole list
 * into VodDownEntity objects and broadcasts it, so a listening screen sees every change.
 * mVodDownLoader is created in onCreate and released in onDestroy, and the other methods use it in
 * between.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{
	private static final String TAG = "DownloadService";
	
	private VodDownLoader mVodDownLoader;
	
	private LiveReceiver receiver;
	private IntentFilter filter;
	private static final int DURTIME = 2000;
	private String currentVodId;
	/**
	 * Static counter sent as the index extra of each list broadcast and incremented after use, so
	 * successive broadcasts carry increasing values across every instance of the service in the
	 * process.
	 */
	private static int index=0;
	private DatabaseUtil baseUtil;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil =new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);
		

		// Entries whose status is START, BEGIN, WAIT or DENY are handed back to download, so
		// unfinished items resume when the service is created; entries in any other status are
		// left as they are.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        for(int i = 0; i < downloadList.size(); i++){
            // 自动下载未完成的
            if(downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus())
            mVodDownLoader.download(downloadList.get(i).getDownLoadId());
        }
        
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.xinliZX.tiku.live.vod.add");
        filter.addAction("com.solvito.xinliZX.tiku.live.vod.delete");
        filter.addAction("com.solvito.xinliZX.tiku.live.vod.begin");
        filter.addAction("com.solvito.xinliZX.tiku.live.vod.stop");
        filter.addAction("com.solvito.xinliZX.tiku.live.vod.notifylist.service");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Maps each action to a downloader call. Delete, begin and stop rebroadcast the list at once
	 * rather than waiting for a callback, while add goes through download so a refused request
	 * shows a toast.
	 */
	protected class LiveReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: "+action);
			if("com.solvito.xinliZX.tiku.live.vod.add".equals(action)){
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			}else if("com.solvito.xinliZX.tiku.live.vod.delete".equals(action)){
				// The vodlist extra carries the ids of all vods to remove in a single call.
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
                notifyData(1);
			}else if("com.solvito.xinliZX.tiku.live.vod.begin".equals(action)){
				mVodDownLoader.download(intent.getStringExtra("vodId"));
                notifyData(2);
			}else if("com.solvito.xinliZX.tiku.live.vod.stop".equals(action)){
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
                notifyData(3);
			}else if("com.solvito.xinliZX.tiku.live.vod.notifylist.service".equals(action)){
				notifyData(4);
			}
		}
		
	}
	
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Marks the stored record FINISH and saves the local file path reported by the downloader,
		// so the record points at the finished file.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus()+"";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- "+vodBean.status +", localPath= "+localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int position) {
		// Progress is not stored; the new percent reaches listeners only because notifyData reads
		// the list fresh from the downloader.
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
	    GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
	    currentVodId = downLoadId;
	    LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
	    // Stores the literal "100" rather than a VodDownLoadStatus value, and remembers the id in
	    // currentVodId.
	    vodBean.status = "100";
	    baseUtil.UpdateVodId(vodBean, downLoadId);
	    notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		 GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		 LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		 vodBean.status = VodDownLoadStatus.START.getStatus()+"";
		 baseUtil.UpdateVodId(vodBean, downLoadId); 
		 notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		if(!"".equals(vodBean.status)){
			vodBean.status = VodDownLoadStatus.STOP.getStatus()+"";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus()+"";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}
	
	@Override
	public void onDestroy() {
		// Unregistering first keeps broadcasts from calling into the downloader after it is
		// released and set to null.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	/**
	 * Turns auto-next back on and queues vodId; the downloader's return code picks a toast, where
	 * codes 1, 3, 4, 5 and 6 each show their own message and any other code shows nothing.
	 */
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中" , DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常" , DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在" , DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空" , DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空" , DURTIME).show();
				break;
			default:
				break;
			}
		}
	}
	
	/**
     * 根据下载状态获取列表信息通知界面
     * 
     * @param tag
     */
    private void notifyData(int tag) {
        // The tag only decides extra logging: 5, sent from onDLFinish, logs the list size and
        // every nick name before the copy.
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        List<VodDownEntity> downlist =new ArrayList<VodDownEntity>();
        if(tag==5){
        	Log.v("LiveLoad", "downloadList : "+downloadList.size());
        	for(int i=0;i<downloadList.size();i++){
	        	Log.e("LiveLoadDownload","downloadList : "+downloadList.get(i).getNickName()+"");
	        }
        }

        // Copies status, subject, percent, id and length of every entry into a new VodDownEntity,
        // so the list sent as the vodentity extra holds this class's own type rather than the
        // downloader's entities.
        for(int i=0;i<downloadList.size();i++ ){
        	VodDownEntity entity = new VodDownEntity();
        	Log.e("LiveLoadDownload","downloadList : "+downloadList.get(i).getNickName()+"");
        	entity.getnStatus = downloadList.get(i).getnStatus();
        	entity.getVodSubject = downloadList.get(i).getVodSubject();
        	entity.getnPercent = downloadList.get(i).getnPercent();
        	entity.getDownloadId = downloadList.get(i).getDownLoadId();
        	entity.getnLength = downloadList.get(i).getnLength();
        	downlist.add(entity);
        }
        Intent intent = new Intent("com.solvito.xinliZX.tiku.live.vod.notifyWTKlist");
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("flag", 0);
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }
}
