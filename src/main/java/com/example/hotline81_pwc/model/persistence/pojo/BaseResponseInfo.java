/*
 * Holds a response's success flag and description in public fields, and replaces ClassUtil's
 * reflective toString with a fixed format.
 */
package com.example.hotline81_pwc.model.persistence.pojo;

import com.example.hotline81_pwc.model.util.ClassUtil;

public class BaseResponseInfo extends ClassUtil {
	public Boolean IsSuccess;
	public String Description;

	@Override
	public String toString() {
		return "BaseResponseInfo [IsSuccess=" + IsSuccess + ", Description="
				+ Description + "]";
	}

}
