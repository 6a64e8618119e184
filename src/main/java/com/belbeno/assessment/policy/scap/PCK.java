/*
 * Holds one policy check: its source, an ID derived from the check path, and a text body, plus an
 * optional parsed PolicyCheck and a set of dependent check names. The ID feeds the file name and
 * full path, and equality and hashing both key on source and ID.
 */
package com.belbeno.assessment.policy.scap;

import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a policy check
 *
 */
public class PCK {

    /**
     * All three arguments are required. The stored ID is the check path with each ':' turned into
     * '-', so "a:b" becomes "a-b" and the file name becomes "a-b.pck".
     */
    public PCK(PolicySource source, String checkPath, String pckBody) {
        if (source == null) {
            throw new IllegalArgumentException("Check path cannot be null.");
        }
        if (checkPath == null) {
            throw new IllegalArgumentException("PCK ID cannot be null.");
        }
        if (pckBody == null) {
            throw new IllegalArgumentException("PCK body cannot be null.");
        }
        m_source = source;
        m_pckID = PCK.getSanitizedID(checkPath);
        m_pckBody = pckBody;
    }

    public String getFileName() {
        return m_pckID + FILE_EXT;
    }

    public PolicyCheckID toPolicyCheckID(final SiloID siloID) {
    	return new PolicyCheckID(this.getPolicySource(), this.getFullPath(), siloID);
    }

    /**
     * Replaces every ':' in the policy check ID with '-'.
     */
	public static String getSanitizedID(String id) {
		return id.replace(":", "-");
	}
    
	public PolicySource getPolicySource() {
		return m_source;
	}
    
	public String getPCKBody() {
		return m_pckBody;
	}
	
	/**
	 * Replaces the policy check body with an empty string.
	 */
	public void clearPolicyCheckBody() {
		// Because equals compares bodies, clearing one copy makes it unequal to an uncleared copy,
		// but its hash code does not change.
		m_pckBody = "";
	}
	
    public boolean isPolicyCheckBodyParsed() {
    	// True only once setPolicyCheck has stored a non-null check; the text body is not
    	// inspected.
    	return (m_policyCheck != null);
    }

    public void setPolicyCheck(PolicyCheck policyCheck) {
    	m_policyCheck = policyCheck;
    }

    public PolicyCheck getPolicyCheck() {
    	return m_policyCheck;
	}

    public void setDependentChecks(Set<String> dependentChecks) {
        // Stores a copy, so later changes to the caller's set are not seen; a null set throws
        // NullPointerException.
        m_extDeps = new HashSet<>(dependentChecks);
    }

    public Set<String> getDependentChecks() {
    	return m_extDeps;
    }

	public String getFullPath() {
		return m_source.getFullPath() + "/" + m_pckID;
	}
    
	public String getID() {
    	return m_pckID;
    }

	@Override
	public String toString() {
		return m_pckBody;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PCK)) {
			return false;
		}
		
		PCK p = (PCK) o;
		
		if(!p.getFileName().contentEquals(this.getFileName())) {
			return false;
		}
		if(!p.getPolicySource().equals(this.getPolicySource())) {
			return false;
		}
		if(!new String(p.getPCKBody()).contentEquals(new String(this.getPCKBody()))) {
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// Uses only source and ID. Objects that are equal under equals have the same file name,
		// and therefore the same ID, so the hash stays consistent with equals even though the body
		// is left out.
		final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(this.getPolicySource());
		hashCodeBuilder.append(this.m_pckID);
		return hashCodeBuilder.toHashCode();
	}
	
    public static final String FILE_EXT = ".pck";
    private String m_pckBody;
    private final String m_pckID;
    private final PolicySource m_source;
	private Set<String> m_extDeps = new HashSet<String>();
	private PolicyCheck m_policyCheck;
}
