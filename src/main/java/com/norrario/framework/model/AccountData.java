package com.norrario.framework.model;

import android.accounts.AuthenticatorDescription;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * A source of contacts to import: a device account (with its authenticator's label and icon),
 * or the SIM or the phone itself (no authenticator).
 */
public class AccountData {

	private final String mName;
	private String mType;
	private String mTypeLabel;
	private Drawable mIcon;
	private boolean mEnabled = true;

	/**
	 * @param description the account type's authenticator, or null
	 * @param defaultIcon shown when the authenticator has no icon
	 */
	public AccountData(String name, AuthenticatorDescription description, PackageManager pm, Drawable defaultIcon) {
		mName = name;
		mIcon = defaultIcon;
		if (description != null) {
			mType = description.type;
			CharSequence label = pm.getText(description.packageName, description.labelId, null);
			mTypeLabel = label != null ? label.toString() : null;
			if (description.iconId != 0) {
				Drawable icon = pm.getDrawable(description.packageName, description.iconId, null);
				if (icon != null) mIcon = icon;
			}
		}
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	/** The account type's label, or null (SIM, phone). */
	public String getTypeLabel() {
		return mTypeLabel;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
