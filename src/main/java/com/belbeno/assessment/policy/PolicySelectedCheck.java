/*
 * Names one plain check within a rule's selected checks, holding the check ID as a string along
 * with negate and multi-check flags. All three map to XML attributes, and equals and hashCode are
 * built from them.
 */
package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyCheckID;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement(name = "SelectedCheck")
public class PolicySelectedCheck extends PolicyCheckAndComplexCheck{

	private boolean m_negate;
	private boolean m_multiCheck;
	private String m_policyCheckID;
	 
	/**
	 * Stores the ID's string form; a null ID throws NullPointerException.
	 */
	public PolicySelectedCheck(PolicyCheckID checkID, boolean negate, boolean multiCheck){
		Objects.requireNonNull(checkID, "The policy check ID cannot be null.");
		this.m_policyCheckID = checkID.toString();
		this.m_negate = negate;
		this.m_multiCheck = multiCheck;
	}
	
	/**
	 * Used when reading XML; the ID stays null and both flags false until the setters run.
	 */
	public PolicySelectedCheck() {
	}
	
	@Override
	public boolean getNegate(){
		 return m_negate;
	}
	
	@XmlAttribute(name = "negate")
	public void setNegate(boolean negate){
		m_negate = negate;
	}
	public boolean getMultiCheck(){
		 return m_multiCheck;
	}
	
	@XmlAttribute(name = "multi-check")
	public void setMultiCheck(boolean isMultiCheck){
		 m_multiCheck = isMultiCheck;
	}
	
	/**
	 * Always false for this class and kept out of XML.
	 */
	@Override
	@XmlTransient
	public boolean isComplexCheck(){
		return false;
	}

	public String getPolicyCheckID(){
		return m_policyCheckID;
	}
	
	@XmlAttribute(name = "policy-check-id")
	public void setPolicyCheckID(String policyCheckID){
		m_policyCheckID = policyCheckID;
	}
	
	@Override
	public boolean equals(Object anObject){
		// Compares the ID string and both flags; hashCode covers the same three fields.
		if(anObject instanceof PolicySelectedCheck){
			PolicySelectedCheck peer = (PolicySelectedCheck) anObject;
			return Objects.equals(m_policyCheckID, peer.m_policyCheckID) &&
					Objects.equals(m_negate, peer.m_negate) &&
					Objects.equals(m_multiCheck, peer.m_multiCheck);
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(m_policyCheckID);
		hashCodeBuilder.append(m_negate);
		hashCodeBuilder.append(m_multiCheck);
		return hashCodeBuilder.toHashCode();
	}
}
