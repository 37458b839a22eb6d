package com.norrario.framework.audio;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.hermit.dsp.FFTTransformer;
import org.hermit.dsp.SignalPower;
import org.hermit.dsp.Window;

/**
 * An AudioReader delivers blocks on its own thread. Each doUpdate call takes the newest block,
 * computes its power in dB and posts it to every listener's Handler.
 */
public class AudioAnalizer {
    private static final   String TAG = "instrument";

    private             int         sampleRate = 8000;
    private             int         inputBlockSize = 256;
    private Window.Function         windowFunction = Window.Function.BLACKMAN_HARRIS;
    private             int         sampleDecimate = 1;
    
    private             int         historyLen = 4;
        
    // This is the signal we analyse.
    private FFTTransformer spectrumAnalyser;
    
    // Power calibration bias level.
    private             float[]         biasRange = null;

    // Metadata.
    private             long        audioSequence = 0;
    private             int         readError = 0;
    private             long        audioProcessed = 0;

    private AudioReader audioReader = new AudioReader();

    // Shared state.
    private        short[]    audioData;
    private float[]         spectrumData;
    private float[][]       spectrumHist;
    private           int         spectrumIndex;

    // Last measured power, in dB.
    private double currentPower = 0;
	
    /**
     * Create an audio analyser.
     */
    public AudioAnalizer() {
    	// The spectrum arrays hold half the block size: 256 samples give 128 bins.
    	spectrumAnalyser = new FFTTransformer(inputBlockSize,
                windowFunction);
        spectrumData = new float[inputBlockSize / 2];
        spectrumHist = new float[inputBlockSize / 2][historyLen];
        spectrumIndex = 0;
        
        biasRange = new float[2];
    }

    public void setSampleRate(final int r) {
        sampleRate = r;
    }

    public void setBlockSize(final int s) {
        // Adjust the buffer to rotate the new sample in.
        inputBlockSize = s;
        
        // Reset the FFT analyser.
        spectrumAnalyser = new FFTTransformer(inputBlockSize, windowFunction);
        spectrumData = new float[inputBlockSize / 2];
        spectrumHist = new float[inputBlockSize / 2][historyLen];
    }

    public void setWindowFunc(final Window.Function w) {
        windowFunction = w;
        spectrumAnalyser.setWindowFunc(windowFunction);
    }

        
    public void setDecimation(final int d) {
        sampleDecimate = d;
    }

    public void setAverageLen(final int n) {
        // Need to adjust history buffers.
        historyLen = n;
        spectrumHist = new float[inputBlockSize / 2][historyLen];
        spectrumIndex = 0;
    }

    public void measureStart() {
        // Initialise the data.
        audioSequence = 0;
        audioProcessed = 0;
        readError = 0;
        
        // Start the audio input.
        audioReader.startReader(sampleRate, inputBlockSize * sampleDecimate, new AudioReaderListener() {
			@Override
			public final void onReadComplete(final short[] buf) {
				receiveAudio(buf);
			}

			@Override
			public void onReadError(int error) {
				handleError(error);
			}
		});
    }

    public void measureStop() {
        // Stop the audio input.
        audioReader.stopReader();
    }

    /**
     * This method is called from the AudioReader to deliver a new
     * block of audio.
     * 
     * @param  	buf		An array containing the audio data.  Note
     *          		that this is passed in by reference; the caller
     *          		must not overwrite it once it is delivered,
     *          		and the callee must not retain it, or bad
     *          		things will happen!
     */
    private final void receiveAudio(final short[] buf) {
        // Buffer and sequence change under one lock, so doUpdate never sees one without the other.
        synchronized (this) {
            audioData = buf;
            audioSequence++;
        }
    }

    /**
     * This method is called from the AudioReader to deliver an error.
     * 
     * @param  	code	An error code from the reader.
     */
    private void handleError(int code) {
        synchronized (this) {
            readError = code;
            System.out.println("handleError: " + code);
        }
    }

    
    /**
     * Processes the latest audio block, if a new one has arrived,
     * and reports any pending read error.
     * 
     * @param   now     The current timestamp in ms.
     */
    public final void doUpdate(final long now) {
        
        // Check if there was a new audio block.
        short[] buf = null;
        synchronized (this) {
            // Only a block not yet processed is taken. Blocks that arrive between two doUpdate
            // calls overwrite each other, and only the latest is analysed.
            if (audioData != null && audioSequence > audioProcessed) {
                audioProcessed = audioSequence;
                buf = audioData;
            }
        }
        
        // If there was new audio, process it.
        if (buf != null) {
            processAudio(buf);
        }
        
        // If there was a read error, handle it.
        if (readError != 0) {
        	// Only measureStart clears readError, so each later doUpdate reports it again.
        	processError(readError);
        }
        
    }

    /**
     * Handle a new block of audio.
     * 
     * @param   buf     The audio data for the new block.
     */
    private final void processAudio(final short[] buf) {
        // Java requires holding the buffer's monitor to call notify(), which wakes any thread
        // waiting on it.
        synchronized (buf) {
            int len = buf.length;
            
            // Now calculate the round mean square for this block
            // of audio.
            currentPower = SignalPower.calculatePowerDb(buf);
            
            // Note that we've finished with this data.
            buf.notify();
            
            doNotifyPower(currentPower);
            
        }
        
    }

    /**
     * Handle a read error.
     * 
     * @param   code    The error code.
     */
    private final void processError(int code) {
        // Print the error.
    	System.out.println("processError: " + code);
    }
    
    private List<AudioAnalizerPowerHandler> mPowerHandler = new ArrayList<AudioAnalizerPowerHandler>();
    
    private void doNotifyPower(double power) {
    	Message.obtain();
    	Message msg = null;
    	for (AudioAnalizerPowerHandler handler : mPowerHandler) {
    		// obtain(handler) targets that handler. The power is boxed as a Double and handled on
    		// that handler's Looper thread.
    		msg = Message.obtain(handler);
            msg.obj = power;
    		handler.sendMessage(msg);
		}
    }
    
    public void addPowerListener(AudioAnalizerPowerListener listener) {
    	// The no-argument Handler binds to the calling thread's Looper, so update() runs on that
    	// thread. The list is not synchronized, and doNotifyPower iterates it.
    	mPowerHandler.add(new AudioAnalizerPowerHandler(listener));
    }
    
    private class AudioAnalizerPowerHandler extends Handler {
    	private AudioAnalizerPowerListener mListener;
    	
		public AudioAnalizerPowerHandler(AudioAnalizerPowerListener listener) {
			super();
			mListener = listener;
		}

		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Expects only the Double that doNotifyPower posts.
            double power = (Double) msg.obj;
            mListener.update(power);
        }
		
		
    }
    
    public interface AudioAnalizerPowerListener {
    	public void update(double power);
    }
    
	
}
