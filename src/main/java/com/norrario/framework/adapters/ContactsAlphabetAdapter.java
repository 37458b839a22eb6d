package com.norrario.framework.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of items split into sections by the first letter of one of their text properties, named
 * by its getter (e.g. "getFullName"); "#" for texts that start with no letter. The list is taken
 * in its order; the sections are made again on each notifyDataSetChanged, and when asked for after
 * items were added or removed without one (a list may lay out its rows before then).
 */
public abstract class ContactsAlphabetAdapter<T> extends BaseAdapter implements SectionIndexer {

	protected List<T> mData;
	protected LayoutInflater mInflater;

	private final String mGetterName;
	private List<String> mSections = new ArrayList<String>();
	private List<Integer> mSectionStarts = new ArrayList<Integer>();
	private int[] mSectionOf = new int[0];

	public ContactsAlphabetAdapter(List<T> list, Context context, String getterName) {
		mData = list;
		mInflater = LayoutInflater.from(context);
		mGetterName = getterName;
		buildSections();
	}

	@Override
	public void notifyDataSetChanged() {
		buildSections();
		super.notifyDataSetChanged();
	}

	private void buildSections() {
		List<String> sections = new ArrayList<String>();
		List<Integer> starts = new ArrayList<Integer>();
		int size = mData == null ? 0 : mData.size();
		int[] sectionOf = new int[size];
		for (int i = 0; i < size; i++) {
			String letter = sectionLetter(mData.get(i));
			if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(letter)) {
				sections.add(letter);
				starts.add(i);
			}
			sectionOf[i] = sections.size() - 1;
		}
		mSections = sections;
		mSectionStarts = starts;
		mSectionOf = sectionOf;
	}

	private String sectionLetter(T item) {
		String text = null;
		try {
			Method getter = item.getClass().getMethod(mGetterName);
			Object value = getter.invoke(item);
			text = value == null ? null : value.toString().trim();
		} catch (Exception e) {
			throw new IllegalArgumentException("No text getter " + mGetterName, e);
		}
		if (text == null || text.length() == 0 || !Character.isLetter(text.charAt(0))) {
			return "#";
		}
		return text.substring(0, 1).toUpperCase();
	}

	private void checkSections() {
		if (mSectionOf.length != (mData == null ? 0 : mData.size())) {
			buildSections();
		}
	}

	@Override
	public Object[] getSections() {
		checkSections();
		return mSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		checkSections();
		if (mSectionStarts.isEmpty()) return 0;
		return mSectionStarts.get(Math.max(0, Math.min(section, mSectionStarts.size() - 1)));
	}

	@Override
	public int getSectionForPosition(int position) {
		checkSections();
		if (mSectionOf.length == 0) return 0;
		return mSectionOf[Math.max(0, Math.min(position, mSectionOf.length - 1))];
	}
}
