/*
 * Abstract base that reports whether a check is negated or complex.
 */
package com.belbeno.assessment.policy;

import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public abstract class PolicyCheckAndComplexCheck {
  public abstract boolean getNegate();

  public abstract boolean isComplexCheck();
}
