package com.norrario.framework.common.inject;

import android.app.Activity;

import java.lang.reflect.Field;

/**
 * Sets each @InjectView field of an Activity (private ones and those of its own superclasses
 * included) to the view with that id. Call it after setContentView.
 */
public class Injector {

	private final Activity mActivity;

	private Injector(Activity activity) {
		mActivity = activity;
	}

	public static Injector get(Activity activity) {
		return new Injector(activity);
	}

	public void inject() {
		for (Class<?> c = mActivity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectView annotation = field.getAnnotation(InjectView.class);
				if (annotation == null) continue;
				try {
					field.setAccessible(true);
					field.set(mActivity, mActivity.findViewById(annotation.value()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot inject " + field.getName(), e);
				}
			}
		}
	}
}
