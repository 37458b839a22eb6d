/*
 * Abstract base for contacts that can be parcelled, compared and named.
 */
package com.norrario.framework.model;

import android.os.Parcelable;

abstract public class BaseContact implements Parcelable, Comparable<Object> {

	
	
	public abstract String getName();
	
	public abstract void setName(String name);
	
	
}
