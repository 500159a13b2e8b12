/*
 * Background thread with its own Looper that computes file sizes away from the UI thread. The UI
 * posts an OPERATION_SIZE message carrying a File to the handler from getWorkHandler. The thread
 * replies on uiHandler with the same what value and the result of FileUtils.sizeOf as a Long.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

public class WorkerThread extends Thread {
	private Handler workHandler;
	private Handler uiHandler;
	public static final int OPERATION_COPY = 0;
	public static final int OPERATION_MOVE = 1;
	public static final int OPERATION_PASTE = 2;
	public static final int OPERATION_DELETE = 3;
	public static final int OPERATION_SIZE = 4;
	
	public WorkerThread(Handler _uiHandler) {
        uiHandler = _uiHandler;
    }
	
	/**
	 * Returns null until run has created the handler, so the thread must be started and running
	 * before anything is posted.
	 */
	public Handler getWorkHandler() {
		return workHandler;
	}
	
	public void run() {
		
		Looper.prepare();
		
		workHandler = new Handler() {
            public void handleMessage(Message msg) {
            	Long size;
            	File f;
            	Message sizeMsg;
            	// Only OPERATION_SIZE produces a reply; every other code falls through the switch
            	// and is ignored.
            	switch (msg.what) {
	            	case OPERATION_SIZE:
	            		f = (File)msg.obj;
	            		size = FileUtils.sizeOf(f);
	            		sizeMsg = uiHandler.obtainMessage();
	            		sizeMsg.what = OPERATION_SIZE;
	            		sizeMsg.obj = size;
	            		uiHandler.sendMessage(sizeMsg);
	            		break;
            		
            	}
            }
        };
		
		Looper.loop();
			
	}
}
