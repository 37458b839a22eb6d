package com.norrario.framework.activity;

/*
 * contract that should be implement by activities
 * wishing to implement help.
 * Activities implementing this interface will
 * receive a call on the onActivityHelp method
 * to launch their help
 */
public interface HelpActivityCallback {
	/*
	 * If the activity should pause the sound player.
	 */
	public void doPausePlayer();
	/*
	 *	Launches the help for this activity.
	 */
	public void onActivityHelp();

}
