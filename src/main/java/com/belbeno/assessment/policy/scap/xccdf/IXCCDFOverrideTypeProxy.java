/*
 * Setters that write an override's authority, old and new result, remark and time onto a proxied
 * item.
 */
package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.scap.ISCAPProxy;

import java.util.Date;

public interface IXCCDFOverrideTypeProxy<T> extends ISCAPProxy<T>
{
	void setAuthority(String value);

	void setNewResult(String value);

	void setOldResult(String value);

	void setRemark(String value);

	void setTime(Date value);
}
