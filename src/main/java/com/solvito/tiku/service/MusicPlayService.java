/*
 * Plays one audio source at a time with a single MediaPlayer, controlled by broadcasts:
 * InnerReceiver turns PLAY, PAUSE, STOP, SEEKTO and stop-service actions into calls on play,
 * pause, stop and seekTo. Player listeners broadcast back the prepared state with its duration,
 * completion and buffering percent, and a worker thread broadcasts the current position once a
 * second while audio plays. The worker waits on its own monitor whenever playback halts, so each
 * path that starts playback notifies it, and onDestroy clears the loop flags before waking it so
 * the thread can end. currentPercent, totalDuration, startMills and isFromAnaly are shared by the
 * receiver, the listeners and seekTo.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service {

	private MediaPlayer player;

	/**
	 * Cleared on stop-service and on destroy to halt progress broadcasts; isLooper keeps the
	 * worker's outer loop alive.
	 */
	private boolean needUpdate ;

	private boolean isLooper ;

	private Thread workThread ;

	private InnerReceiver receiver ;

	/**
	 * Set only after pause() actually paused playing audio; play and seekTo use it to resume in
	 * place instead of reloading.
	 */
	private boolean isPause;
	/**
	 * Latest buffering percent from the player, reset to 0 for each new source; it bounds how far
	 * seekTo may jump on streamed audio.
	 */
	private int currentPercent=0;
	private String currentPath="";
	private int totalDuration=0;
	/**
	 * When isFromAnaly is set, the duration comes from the PLAY intent and playback starts at
	 * startMills milliseconds instead of at 0.
	 */
	private boolean isFromAnaly=false;
	private int startMills=0;

	/**
	 * Resumes when paused and newMedia is false; otherwise reloads currentPath from the start.
	 * Paths containing http are prepared asynchronously and started in onPrepared, and other paths
	 * are prepared and started here. When no path is set it returns right after reset, so the
	 * worker is not notified.
	 */
	public void play(boolean newMedia){
		if(isPause&&!newMedia){
			player.start();
		}else{
			try {
				player.reset();
				if(currentPath.equals("")){
					return;
				}
				currentPercent=0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);  
				if(currentPath.contains("http")){
					player.prepareAsync();// 使MediaPlayer进入准备状态  
				}else{
					player.prepare();// 使MediaPlayer进入准备状态
				    player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause=false;
		// Wakes the worker to resume position broadcasts; for an async source the player is not
		// playing yet, so the loop drops straight back to waiting until onPrepared notifies it
		// again.
		synchronized (workThread) {
			try{
				workThread.notify();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause(){
		if(player.isPlaying()){
			player.pause();
			isPause=true;
		}
	}

	public void stop(){
		// Clearing isPause means a later PLAY without newmedia takes the reload branch and
		// restarts currentPath from the beginning.
		player.stop();
		isPause=false;
	}

	public void seekTo(int time){
		// Only the buffered part may be targeted: with totalDuration 200000 and 50 percent
		// buffered, a seek to 90000 is applied and one to 150000 is ignored. For analysis clips
		// startMills is added, so 200000 plus 30000 at 50 percent allows seeks below 115000 out of
		// 230000.
		int seekableTime=totalDuration*currentPercent/100;
		int totalTime=totalDuration;
		
		if(isFromAnaly){
			seekableTime=(totalDuration+startMills)*currentPercent/100;
			totalTime=totalDuration+startMills;
		}
		
		
		// local files are fully available, so only the total length limits seeking
		if(!currentPath.contains("http")){
			seekableTime=totalTime;
		}
		if(time>=0&&time<totalTime&&time<seekableTime){
			player.seekTo(time);
			// A seek while paused also resumes playback and wakes the worker.
			if(isPause){
				player.start();
				isPause=false;
				synchronized (workThread) {
					try{
						workThread.notify();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause=false;
		player = new MediaPlayer();
        player.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.xinliZX.tiku.action.PLAY_STATE") ;
				intent.putExtra("playState", 4) ;
				sendBroadcast(intent) ;
			}
		});
        player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener next, so an error
				// is also reported as playState 4.
				return false;
			}
		});
        player.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// For analysis clips the player jumps to startMills and totalDuration keeps the
				// value from the intent, so no playduration extra is sent; otherwise the real
				// duration is read here and sent with playState 1.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else{
					totalDuration=player.getDuration();
				}
				player.start();
				synchronized (workThread) {
					try{
						workThread.notify();
					}catch (Exception e) {
						e.printStackTrace();
					}
				} 
				Intent intent = new Intent("com.solvito.xinliZX.tiku.action.PLAY_STATE") ;
				intent.putExtra("playState", 1) ;
				if(!isFromAnaly){
					intent.putExtra("playduration",totalDuration) ;
				}
				sendBroadcast(intent) ;
			}
		});
        player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Kept for seekTo's buffered limit as well as broadcast as the secondary progress.
				currentPercent=percent;
				Intent intent=new Intent("com.solvito.xinliZX.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});
        needUpdate = true ;
        isLooper = true ;
        // reports the play position every second while playing, then waits to be notified
        workThread =new Thread(){
        	@Override
        	public void run() {
        		while(isLooper){
        			while(needUpdate&&player.isPlaying()){
        				Intent intent = new Intent("com.solvito.xinliZX.tiku.action.PLAY_UPDATE_PROGRESS") ;
        				intent.putExtra("currentProgress", player.getCurrentPosition()) ;
        				sendBroadcast(intent) ;
        				try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
        			}
        			// Waits on the thread object itself, the same monitor that play, seekTo,
        			// onPrepared and onDestroy lock before calling notify.
        			synchronized (this) {
        				try{
        					this.wait();
        				}catch (InterruptedException e) {
        					e.printStackTrace();
        				}
        			}
        		}
        	}
        } ;
        workThread.start() ;
        receiver=new InnerReceiver();
        IntentFilter filter = new IntentFilter() ;
        filter.addAction("com.solvito.xinliZX.tiku.action.PAUSE") ;
        filter.addAction("com.solvito.xinliZX.tiku.action.STOP") ;
        filter.addAction("com.solvito.xinliZX.tiku.action.PLAY") ;
        filter.addAction("com.solvito.xinliZX.tiku.action.SEEKTO") ;
        filter.addAction("com.solvito.xinliZX.tiku.action.PLAY_STOP_SERVICE") ;
        filter.addAction("com.solvito.xinliZX.tiku.action.ACTIVITY_STARTED") ;
        filter.addAction("com.solvito.xinliZX.tiku.action.ACTIVITY_STOP") ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) ;
        } else {
            registerReceiver(receiver, filter) ;
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both flags are cleared before the notify so the woken worker leaves its loops instead of
		// waiting again; the player is released only afterwards.
		isLooper = false ;
		needUpdate = false ;
		isPause =false;
		synchronized (workThread) {
			try{
				workThread.notify();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver) ;
	}

	private class InnerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			if("com.solvito.xinliZX.tiku.action.PLAY".equals(action)){
				// A PLAY without the newmedia extra counts as new media and reloads; with
				// fromanaly set it also reads playduration and playstartmills, each defaulting to
				// 0.
				boolean newMedia=intent.getBooleanExtra("newmedia", true);
				if(newMedia){
					player.reset();
				}
				if(newMedia){
					currentPath=intent.getStringExtra("newmediapath");
					isFromAnaly=intent.getBooleanExtra("fromanaly", false);					
					if(isFromAnaly){
						currentPath=intent.getStringExtra("newmediapath");
						totalDuration=intent.getIntExtra("playduration", 0);
						startMills=intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);
			}else if("com.solvito.xinliZX.tiku.action.PAUSE".equals(action)){
				pause();
			}else if("com.solvito.xinliZX.tiku.action.STOP".equals(action)){
				stop();
			}else if("com.solvito.xinliZX.tiku.action.SEEKTO".equals(action)){
				int progress = intent.getIntExtra("currentProgress", 0) ;
				seekTo(progress) ;
			}else if("com.solvito.xinliZX.tiku.action.PLAY_STOP_SERVICE".equals(action)){
				// Stops progress broadcasts before stopSelf, whose onDestroy then ends the worker
				// and releases the player.
				needUpdate = false ;
				stopSelf() ;
			}
		}
	}
}
