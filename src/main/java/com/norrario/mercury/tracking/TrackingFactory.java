/*
 * Holds one process-wide TrackingProvider that init sets and getProvider reads. Only OMNITURE
 * creates a provider; ANALYTICS or any other value leaves it null, so init may run again.
 */
package com.norrario.mercury.tracking;

import android.app.Application;

public class TrackingFactory {
	private static TrackingProvider mProvider;
	
	public static final int ANALYTICS = 0;
	public static final int OMNITURE = 1;
	
	public static void init(Application app, int provider) throws Exception{
		// A repeat call after a provider exists throws InstantiationError, which is an Error
		// rather than the declared Exception.
		if(mProvider != null) throw new InstantiationError("Can be called only one");
		switch(provider){
			case ANALYTICS:
				break;
			case OMNITURE:
				mProvider = new OmnitureProvider(app);
				break;
		}
	}
	
	public static TrackingProvider getProvider(){
		return mProvider;
	}
}
