/*
 * A View subclass whose three constructors pass their arguments straight to View. PlayerController
 * is an inner, non-static class, so each instance needs an enclosing VoiceMailPlayer.
 */
package com.norrario.framework.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VoiceMailPlayer extends View {

	public VoiceMailPlayer(Context context) {
		super(context);
	}

	public VoiceMailPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VoiceMailPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContentView(int layoutId) {

	}

	public class PlayerController {
		public void play() {

		}

		public void stop() {

		}

		void  publishProgress() {
			
		}
	}

}
