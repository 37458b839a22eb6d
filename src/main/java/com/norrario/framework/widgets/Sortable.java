package com.norrario.framework.widgets;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * Base class for asynchronous sorts.
 * 
 */
public abstract class Sortable {
	
	private static final String LOG_TAG = "Sortable";
	
	private static final String THREAD_NAME = "Sortable";
    /**
     * Message codes for the worker handler. They must differ, because sort() removes each kind on
     * its own.
     */
    private static final int FILTER_TOKEN = 0xD0D0F00D;
    private static final int FINISH_TOKEN = 0xDEADBEEF;

    /**
     * Guarded by mLock. Null means no worker thread is running; the next sort() starts a new one.
     */
    private Handler mThreadHandler;
    /**
     * Bound to the looper of the thread that constructs this object, so results are published on
     * that thread.
     */
    private Handler mResultHandler = new ResultsHandler();
    
    private final Object mLock = new Object();
    
	/**
	 * <p>
	 * Interface for the sort method callbacks.
	 * </p>
	 */
	public static interface SortListener {
		/**
		 * <p>
		 * Notifies the end of a sort operation.
		 * </p>
		 * @param count The number of values in the sorted results
		 */
		void onFilterComplete(int count);
	}
	
	/**
	 * <p>
	 * Encapsulates the result of a sort operation.
	 * </p>
	 * 
	 */
	public static class SortResults {
		/**
		 * <p>
		 * Contains all the values from the sorted result.
		 * </p>
		 */
		public Object values;
		/**
		 * <p>
		 * Contains the number of values in the sorted result.
		 *  </p>
		 */
		public int count;
	}
	
    /**
     * <p>
     * Handles the internal messages sent to the asynchronous request handler.
     * </p>
     */
	private class RequestHandler extends Handler {
		public RequestHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * <p>
		 * Handles the internal message for performing an asynchrounous sort.
		 * </p>
		 * @param msg the message that contains the arguments to perform sort operations
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			int what = msg.what;
			Message message;
			switch (what) {
			case FILTER_TOKEN:
				RequestArguments args = (RequestArguments) msg.obj;
				
				try {
					// Any exception from performSort is logged and replaced by an empty
					// SortResults (values null, count 0). The finally block sends the results
					// message either way.
					args.results = performSort(args.constraint, args.comparator);
				} catch (Exception e) {
					args.results = new SortResults();
					Log.w(LOG_TAG, "An exception occured during performFiltering()!", e);
				} finally {
					message = mResultHandler.obtainMessage(what);
					message.obj = args;
					message.sendToTarget();
				}
				
				// Schedule the shutdown of the worker thread
	            synchronized (mLock) {
	                if (mThreadHandler != null) {
	                    Message finishMessage = mThreadHandler.obtainMessage(FINISH_TOKEN);
	                    mThreadHandler.sendMessageDelayed(finishMessage, 3000);
	                }
	            }

				
				break;
			case FINISH_TOKEN:
                // Quitting and clearing under the lock means a concurrent sort() either posts to
                // the live thread first or starts a fresh one afterwards.
                synchronized (mLock) {
                    if (mThreadHandler != null) {
                        mThreadHandler.getLooper().quit();
                        mThreadHandler = null;
                    }
                }
                break;
			}
		}
	}
	
    /**
     * <p>
     * Defines the internal message sent to the handler used to notify the
     * widget of the results of a sort operation.
     * </p>
     */
	private class ResultsHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread this object was created on, not on the worker.
			RequestArguments args = (RequestArguments) msg.obj;			
			
			publishResults(args.results);
			
            if (args.listener != null) {
                // -1 is reported only when results is null, for example when an override of
                // performSort returns null.
                final int count = args.results != null ? args.results.count : -1;
                args.listener.onFilterComplete(count);
            }
		}		
	}
	
	/**
	 * <p>
	 * Perform a sort on the provided values, using the provided
	 * {@link Comparator}. With performSort all the values within
	 * constraint will be listed and sorted according to the
	 * {@link Comparator}. This method is intended to be used in a
	 * background thread.
	 * </p>
	 * @param <T> The type of the values to sort.
	 * @param constraint the objects to sort.
	 * @param comparator the comparator to use to sort the results.
	 * @return a {@link SortResults} object containing the sorted values
	 *         and the count of these values.
	 */
	protected <T> SortResults performSort(List<T> constraint, Comparator<T> comparator) {
		// Sorts the given list in place, so the caller's list is reordered and values refers to
		// that same list. A null list throws here and reaches the listener as count 0.
		Collections.sort(constraint, comparator);
		SortResults res = new SortResults();
		res.values = constraint;
		res.count = constraint.size();
		return res;
	}
	
    /**
     * <p>
     * Convert the specified sort result objects into a {@link CharSequence}.
     * Subclasses should override this method to convert the result object specified.
     * You must take care of checking for <code>null</code> objects.
     * </p>
     * 
     * @param resultValue the value to convert to {@link CharSequence}
     * @return a {@link CharSequence} representing <code>resultValue</code>
     */
    public CharSequence convertResultToString(Object resultValue) {
        // A null value converts to an empty string.
        return resultValue == null ? "" : resultValue.toString();
    }
	
    /**
     * <p>
     * Invoked in the UI Thead after a sort. Subclasses should override this
     * method to publish the results of the sort and notify changes in the
     * dataset of the containing widget.
     * </p>
     * 
     * @param results the results of the sort operation
     */

	protected abstract void publishResults(SortResults results);
	
	/**
	 * Holds the arguments listener for performing a comparator
	 */
	private static class RequestArguments<T> {
		List<T> constraint;
		SortListener listener;
		Comparator<T> comparator;
		SortResults results;
	}
	
	/**
	 * Initiates an asynchronous sort of the values contained in the
	 * source object.
	 * @param <T> The type of values to perform sort operation
	 * @param constraint The values to sort
	 * @param comparator The comparator to use to sort the data
	 * @param listener The listener to notifiy upon completion of the operation
	 */
	public final <T> void sort (List<T> constraint, Comparator<? super T> comparator, SortListener listener) {
        synchronized (mLock) {
            // The worker thread is created lazily with background priority and is reused until it
            // shuts down when idle.
            if (mThreadHandler == null) {
                HandlerThread thread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();

                mThreadHandler = new RequestHandler(thread.getLooper());
            }

            Message message = mThreadHandler.obtainMessage(FILTER_TOKEN);

            RequestArguments args = new RequestArguments();
            args.constraint = constraint == null ? null : constraint;
            args.comparator = comparator;
            args.listener = listener;

            message.obj = args;
            
            // Only the newest pending request runs. Older queued requests are dropped and their
            // listeners are never called. A sort already running still publishes.
            mThreadHandler.removeMessages(FILTER_TOKEN);
            // Cancels any pending shutdown so the looper is not quit while this request is queued.
            mThreadHandler.removeMessages(FINISH_TOKEN);
            
            mThreadHandler.sendMessage(message);
        }

	}
	


}
