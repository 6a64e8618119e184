/*
 * Ties a policy rule to its policy-level identity, version and OVAL class, and holds the results
 * produced for it. The constructor hands the rule ID, source path and tests to AbstractCheck. It
 * then derives a PolicyCheckID from the source, the rule's string ID and the silo. That ID
 * supplies the tenancy scope and the text form, and together with the version it decides equality
 * and hashing.
 */
package com.belbeno.assessment.policy.plugin.policy;

import com.belbeno.assessment.policy.PolicyCheckResult;
import com.belbeno.assessment.policy.plugin.oval.OvalClassEnumeration;
import com.belbeno.framework.plugin.AbstractCheck;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.model.asset.assessment.policy.PolicyRuleCheckID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class PolicyCheck extends AbstractCheck<PolicyRuleCheckID> {
  private PolicyCheckID m_policyCheckID;
  private String m_policyCheckVersion;

  public PolicyCheck(PolicyRuleCheckID checkId, PolicySource source, byte checkScope, ITest[] tests,
      SiloID siloId, String policyCheckVersion, String policyClass) {

    super(checkId, source.getFullPath(), checkScope, (byte) 5,
      true, true, false, tests);
    // getID() comes from the superclass, so this line has to follow the super call; the inner ID
    // is cast to String.
    m_policyCheckID = new PolicyCheckID(source, (String) getID().getID(), siloId);
    m_policyCheckVersion = policyCheckVersion;
    // Only IllegalArgumentException is absorbed here, so an unrecognised class name still yields a
    // usable check.
    try {
      m_policyClass = OvalClassEnumeration.parseStringValue(policyClass);
    } catch (IllegalArgumentException e) {
      m_policyClass = null; 
    }
  }

  public PolicyCheckID getPolicyCheckID() {
    return m_policyCheckID;
  }


  /**
   * Stores the given collection itself, replacing the default empty list. Null is refused, so the
   * getter never wraps null.
   */
  public void setPolicyCheckResults(Collection<PolicyCheckResult> policyCheckResults) {
    if(policyCheckResults == null){
      throw new IllegalArgumentException("Policy check results cannot be null.");
    }
    
    m_policyCheckResults = policyCheckResults;
  }
  
  /**
   * Policy checks can return multiple policy check results.
   * @return an unmodifiable view of the policy check results
   */
  public Collection<PolicyCheckResult> getPolicyCheckResults() {
    return Collections.unmodifiableCollection(m_policyCheckResults);
  }
  
  public MultiTenancyScope getMultiTenantScope() {
    return m_policyCheckID.getScope();
  }
  
  public String getPolicyCheckVersion() {
    return m_policyCheckVersion;
  }
  
  /**
   * Returns the class to which the check belongs. If unable to parse the class, will return null;
   */
  public OvalClassEnumeration getPolicyClass() {
    return m_policyClass;
  }
  
  
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof PolicyCheck)) {
      return false;
    }

    final PolicyCheck pc = (PolicyCheck) obj;

    // Two checks are equal when both the ID and the version match, which are the same two fields
    // hashCode() combines.
    return getPolicyCheckID().equals(pc.getPolicyCheckID()) && getPolicyCheckVersion().equals(pc.getPolicyCheckVersion());
  }
  
  @Override
  public int hashCode() {
    HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
    hashCodeBuilder.append(m_policyCheckID);
    hashCodeBuilder.append(m_policyCheckVersion);
    return hashCodeBuilder.toHashCode();
  }
  
  @Override
  public String toString() {
    // The version is left out, so two checks that differ only in version print the same.
    return getPolicyCheckID().toString();
  }

  /**
   * Starts empty, so results read before any set call come back as an empty view.
   */
  private Collection<PolicyCheckResult> m_policyCheckResults = new ArrayList<PolicyCheckResult>();
  private OvalClassEnumeration m_policyClass;
}
