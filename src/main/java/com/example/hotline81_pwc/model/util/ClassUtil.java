/*
 * Gives subclasses a reflective toString listing their fields in short-prefix style, as in
 * ClassName[field=value], unless they override it.
 */
package com.example.hotline81_pwc.model.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ClassUtil {

	/**
	 * 可吐出物件屬性為字串
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this,
				ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
