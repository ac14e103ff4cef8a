/*
 * Binds a String to an optional ValueView and writes it as an Intent extra or a JSON field. When
 * no value is held, it falls back to the default given at construction.
 */
package com.garvalio.ui.binding;

import android.content.Intent;

import com.garvalio.common.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringBinding extends ValueBinder<String> {

	private final String defaultValue;
	
	public final String getValue() {
		return getCurrentValue();
	}
	
	public StringBinding(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean matchesIntent(String key, Intent intent) {
		return matchesValue(intent.getStringExtra(key));
	}

	@Override
	public void putIntoIntent(String key, Intent intent) {
		intent.putExtra(key, getCurrentValue());
		
	}

	@Override
	public void putIntoJson(String key, JSONObject out) throws JSONException {
		out.put(key, getCurrentValue());
		
	}

	@Override
	public boolean matchesIntentOrFlag(String key, Intent intent, boolean b) {
		return matchesValueOrFlag(intent.getStringExtra(key), b);
	}

	
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}
	

	public boolean matchesValue(String value) {
		return !ViewUtils.differs(value,
				getCurrentValue());
	}
	
	/**
	 * A true flag skips the comparison, but the incoming value is stored either way. A missing
	 * extra arrives as null, which clears the held value, so getCurrentValue returns the default
	 * again.
	 */
	public boolean matchesValueOrFlag(String value, boolean b) {
		boolean match = b;
		if (!match) { 
			match = !ViewUtils.differs(value,
					getCurrentValue());
		}
		setValue(value);
		return match;
	}

}
