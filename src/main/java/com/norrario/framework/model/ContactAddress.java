/*
 * Holds one postal address as public string fields and turns it into a JSON object keyed by the
 * constants below. toString, toJSONObject and the static toJsonObject all end in the same
 * conversion.
 */
package com.norrario.framework.model;

import com.norrario.framework.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAddress {

	public static final String TYPE_KEY = "type";
	public static final String STREET_KEY = "street";
	public static final String CITY_KEY = "city";
	public static final String STATE_KEY = "state";
	public static final String POSTAL_CODE_KEY = "postal_code";
	public static final String COUNTRY_KEY = "country";
	public static final String PO_BOX_KEY = "po_box";

	public String type;
	public String street;
	public String city;
	public String state;
	public String postalCode;
	public String country;
	public String poBox;

	/**
	 * Every field starts empty, so a fresh address serializes with all seven keys present as empty
	 * strings.
	 */
	public ContactAddress() {
		type = "";
		street = "";
		city = "";
		state = "";
		postalCode = "";
		country = "";
		poBox = "";
	}

	public String toString() {
		JSONObject o = toJSONObject();
		return o.toString();
	}

	public JSONObject toJSONObject() {
		return ContactAddress.toJsonObject(this);
	}

	public static JSONObject toJsonObject(ContactAddress contactAddress) {
		JSONObject item = new JSONObject();
		try {
			// type is put unchanged; the other six fields fall back to an empty string when
			// StringUtils.isNullOrEmpty flags them.
			item.put(TYPE_KEY, contactAddress.type);
			if (StringUtils.isNullOrEmpty(contactAddress.street)) {
				item.put(STREET_KEY, "");
			} else {
				item.put(STREET_KEY, contactAddress.street);
			}
			if (StringUtils.isNullOrEmpty(contactAddress.city)) {
				item.put(CITY_KEY, "");
			} else {
				item.put(CITY_KEY, contactAddress.city);
			}
			if (StringUtils.isNullOrEmpty(contactAddress.state)) {
				item.put(STATE_KEY, "");
			} else {
				item.put(STATE_KEY, contactAddress.state);
			}
			if (StringUtils.isNullOrEmpty(contactAddress.postalCode)) {
				item.put(POSTAL_CODE_KEY, "");
			} else {
				item.put(POSTAL_CODE_KEY, contactAddress.postalCode);
			}
			if (StringUtils.isNullOrEmpty(contactAddress.country)) {
				item.put(COUNTRY_KEY, "");
			} else {
				item.put(COUNTRY_KEY, contactAddress.country);
			}
			if (StringUtils.isNullOrEmpty(contactAddress.poBox)) {
				item.put(PO_BOX_KEY, "");
			} else {
				item.put(PO_BOX_KEY, contactAddress.poBox);
			}

		} catch (JSONException e) {
			// A JSONException is only printed; the object built so far is still returned, so
			// callers never get null.
			e.printStackTrace();
		}
		return item;
	}

}
