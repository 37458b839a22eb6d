package com.norrario.framework.activity;

import android.app.Activity;
import android.os.Bundle;

/*
 *This activity holds an activity status.
 *You can get the activity status extending
 *this class and accessing the property
 *
 */
public class CustomActivity extends Activity {

	/**
	 * Indicates this is active
	 */
	public static final int ACTIVITY_ACTIVED = 0; 
	/**
	 * Indicates this is paused
	 */
	public static final int ACTIVITY_PAUSED = 1; 
	/**
	 * Indicates this is stoped
	 */
	public static final int ACTIVITY_STOPED = 2; 
	/**
	 * Indicates this is inactive
	 */
	public static final int ACTIVITY_INACTIVED = -1; 
	/**
	 * Holds one of the ACTIVITY_* values, set only by the lifecycle callbacks below. This class
	 * never assigns ACTIVITY_INACTIVED.
	 */
	protected int Activity_Status;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity_Status = ACTIVITY_ACTIVED;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming after a pause or stop returns the status to ACTIVITY_ACTIVED.
		Activity_Status = ACTIVITY_ACTIVED;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Activity_Status = ACTIVITY_PAUSED;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Activity_Status = ACTIVITY_STOPED;
	}

}
