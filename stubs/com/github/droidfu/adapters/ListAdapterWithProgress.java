/*
 * Stand-in for droid-fu's ListAdapterWithProgress (the library is served by no registry), written
 * from its callers (VoiceMailAdapter, MyVoiceMailAdapter): a list adapter over an ArrayList whose
 * rows the subclass makes in doGetView.
 */
package com.github.droidfu.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ListAdapterWithProgress<T> extends BaseAdapter {

	private ArrayList<T> data = new ArrayList<T>();
	private AbsListView listView;

	/**
	 * progressDrawableResourceId is for a progress row at the end of the list, which no caller
	 * asks for.
	 */
	public ListAdapterWithProgress(Activity activity, AbsListView listView, int progressDrawableResourceId) {
		this.listView = listView;
	}

	public ArrayList<T> getData() {
		return data;
	}

	public AbsListView getListView() {
		return listView;
	}

	public int getCount() {
		return data.size();
	}

	public T getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return doGetView(position, convertView, parent);
	}

	protected abstract View doGetView(int position, View convertView, ViewGroup parent);
}
