/* Stand-in for the analysis host: messages of a resource bundle, with their arguments filled in. */
package com.syvevan.dis.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class AbstractBundle {
	private final String baseName;

	protected AbstractBundle(String baseName) {
		this.baseName = baseName;
	}

	public String getMessage(String key, Object... args) {
		return getMessage(key, Locale.getDefault(), args);
	}

	public String getMessage(String key, Locale locale, Object... args) {
		ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, getClass().getClassLoader());
		return new MessageFormat(bundle.getString(key), locale).format(args);
	}
}
