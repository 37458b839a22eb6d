/*
 * Runs one prepared request on a worker thread and reports the outcome to every listener through a
 * Handler, so listener callbacks run on the Looper thread that built the object rather than on the
 * worker. run sends the request and posts either the response (what 1) or a ConnectException (what
 * 0). dispatchMessage routes each of these to the matching doNotificate.
 */
package com.norrario.framework.http;

import android.os.Handler;
import android.os.Message;

import com.github.droidfu.http.BetterHttpRequest;
import com.github.droidfu.http.BetterHttpResponse;

import java.net.ConnectException;

import org.apache.http.conn.HttpHostConnectException;

public class AsyncRequest implements Runnable {

	private BetterHttpRequest mRequest;
	private Handler mHandler;
	private NotifiedHttpRequest[] mDelegate;

	public AsyncRequest(BetterHttpRequest request, NotifiedHttpRequest... delegate) {
		this.mRequest = request;
		this.mDelegate = delegate;

		// The no-argument Handler binds to the constructing thread's Looper, so the constructor
		// must run on a thread that has one.
		this.mHandler = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 0:
					doNotificate((ConnectException) msg.obj);
					break;
				case 1:
					doNotificate((BetterHttpResponse) msg.obj);
				}
			};
		};
	}

	public void run() {
		try {
			BetterHttpResponse response = mRequest.send();
			mHandler.sendMessage(mHandler.obtainMessage(1, response));
		} catch (ConnectException e) {
			mHandler.sendMessage(mHandler.obtainMessage(0, e));
		}
	}

	private void doNotificate(BetterHttpResponse response) {
		if (mDelegate != null) {
			// Only status 200 counts as success; any other code, for example 404 or 302, goes to
			// notifyError.
			if (response.getStatusCode() == 200) {
				for (NotifiedHttpRequest delegate : mDelegate) {
					delegate.notifySuccess(response, mRequest.getId());
				}
			} else {
				for (NotifiedHttpRequest delegate : mDelegate) {
					delegate.notifyError(response, mRequest.getId());
				}
			}
		}
	}

	private void doNotificate(ConnectException e) {
		if(e.getCause() instanceof HttpHostConnectException) {
			for (NotifiedHttpRequest delegate : mDelegate) {
				delegate.notifyNoConnection(mRequest.getId());
			}
		} else{
			for (NotifiedHttpRequest delegate : mDelegate) {
				delegate.notifyErrorConnecting(e, mRequest.getId());
			}
		}
	}
}
