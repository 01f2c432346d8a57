/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and hands it to a Handler in small chunks.
 * startRecording lazily builds the AudioRecord and registers a periodic position listener. Every
 * notification period, the listener reads one chunk and posts it as an AUDIO_DATA_EVENT message
 * with the byte array as its object. stopRecording releases the recorder, so each new start builds
 * a fresh one.
 */
package com.ixnotec.edr.androidservice.service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

public class MicRecorder {

    private final Logger mLogger = new Logger("Service");
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIO_PUSH_INTERVAL = 10;
    private final Handler mAudioHandler;
    /**
     * Frames per notification: 16000 * 10 / 1000 = 160 samples, so each chunk covers 10 ms.
     */
    private int mFramePeriod = SAMPLE_RATE * AUDIO_PUSH_INTERVAL / 1000;
    private int mBuffersizebytes = 0;
    private byte[] mBuffer = null;
    private AudioRecord mAudioRecord = null;
    
    public MicRecorder(Handler audioHandler) {
	super();
	mAudioHandler = audioHandler;
	
	// Two bytes per 16-bit mono sample gives 320 bytes, raised to the platform minimum buffer size
	// when that is larger.
	mBuffersizebytes = mFramePeriod * 2;

	int minBufferSizeBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE,
		CHANNEL_CONFIGURATION, AUDIO_FORMAT);
	if (mBuffersizebytes < minBufferSizeBytes) {
	   mBuffersizebytes =  minBufferSizeBytes;
	}

	mBuffer = new byte[mBuffersizebytes]; 
    }
        
    private boolean startRecorder() {
	boolean status = true;
	
	mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
		SAMPLE_RATE, CHANNEL_CONFIGURATION, AUDIO_FORMAT,
		mBuffersizebytes);
	if (mAudioRecord == null) {
	    mLogger.error("Can't initialize the microphone recorder.");
	    status = false;
	}
	else if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
	    mLogger.error("Can't get the microphone recorder state.");
	    status = false;
	} else {
	    mAudioRecord
		    .setRecordPositionUpdateListener(mOnRecordPostionListener);
	    if (mAudioRecord.setPositionNotificationPeriod(mFramePeriod) != AudioRecord.SUCCESS) {
		mLogger.error("Can't set the notification period.");
		status = false;
	    }
	}
	if (!status) {
	    // Released, so the next start builds a fresh recorder.
	    destroy();
	}

	return status;
    }
    
    public boolean startRecording() {
	boolean status = false;
	//Start mic recorder, if not already started.
	if (mAudioRecord != null || startRecorder()) {
	  if (mAudioRecord != null && !isRecording()) {
	    mAudioRecord.startRecording();
	    if (isRecording()) {
	      // This first read fills mBuffer, whose contents are not passed on; delivered audio comes
	      // only from the listener.
	      mAudioRecord.read(mBuffer, 0, mBuffersizebytes);
	      status = true;
	    }
	  }
	}
	return status;
    }
    
    public void stopRecording() {
	if (mAudioRecord != null && isRecording()) {
	    mAudioRecord.stop();
	    mAudioRecord.setRecordPositionUpdateListener(null);
	}
	// destroy runs even when not recording, releasing the recorder and clearing the reference.
	destroy();
    }
    
    public void destroy() {
	if (mAudioRecord != null) {
	    mAudioRecord.release();
	    mAudioRecord = null;
	}
    }

    public boolean isRecording() {
	return(mAudioRecord != null && AudioRecord.RECORDSTATE_RECORDING == mAudioRecord
		.getRecordingState());
    }
    
    private OnRecordPositionUpdateListener mOnRecordPostionListener = new OnRecordPositionUpdateListener() {

	@Override
	public void onMarkerReached(AudioRecord recorder) {
	    // Do nothing
	}

	
	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
	    
	    
	    // A fresh array is used each period because the array itself is handed to the Handler as
	    // the message object, and reusing it would let the next read overwrite it.
	    final int sz = mFramePeriod * 2;
	    //Create new buffer everytime!!!!!!!!!!!!!!!!!!!!!!!!!!!
	    byte[] data = new byte[sz];
	    
	    int readCount = 0;
	    // we're in audio capture mode
	    readCount = recorder.read(data, 0, sz);
	    // A read that gives no data or an error code drops this period's chunk.
	    if ((mAudioHandler == null) || (readCount <= 0)) {
		return;
	    }
	    
	    //Where readCount is less than the requested size,
	    //resize the buffer.
	    if (readCount != sz) {
		byte[] newData = new byte[readCount];
		System.arraycopy(data, 0, newData, 0, readCount);
		data = newData;
		}

	    Message message = Message.obtain(mAudioHandler,
		    ServiceResponder.AUDIO_DATA_EVENT, 0, 0 ,data);
	    mAudioHandler.sendMessage(message);
	}
    };
}
