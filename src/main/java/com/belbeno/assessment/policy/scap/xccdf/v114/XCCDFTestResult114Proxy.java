/*
 * Builds an XCCDF 1.1.4 TestResult one call at a time and exposes it as the proxied item. The
 * constructor creates the TestResult and attaches one TargetFactsType. addTarget, addIPAddress and
 * addMacAddress append facts to that TargetFactsType. Single-valued setters such as profile,
 * identity, benchmark and times replace the previous value. Titles, remarks, organizations,
 * targets, addresses, rule results and scores are appended, so repeated calls accumulate entries.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFTestResultProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFScoringModel;
import com.belbeno.model.scap.jaxb.xccdf114.FactType;
import com.belbeno.model.scap.jaxb.xccdf114.IdentityType;
import com.belbeno.model.scap.jaxb.xccdf114.IdrefType;
import com.belbeno.model.scap.jaxb.xccdf114.ObjectFactory;
import com.belbeno.model.scap.jaxb.xccdf114.RuleResultType;
import com.belbeno.model.scap.jaxb.xccdf114.ScoreType;
import com.belbeno.model.scap.jaxb.xccdf114.TargetFactsType;
import com.belbeno.model.scap.jaxb.xccdf114.TestResult;
import com.belbeno.model.scap.jaxb.xccdf114.TextType;
import com.belbeno.net.NetUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

public class XCCDFTestResult114Proxy extends BaseXCCDFProxy<TestResult> implements IXCCDFTestResultProxy<TestResult> {
	
	/**
	 * One factory shared by all instances creates every JAXB child object this class attaches.
	 */
	private static final ObjectFactory ms_objectFactory = new ObjectFactory();

	/**
	 * The TestResult holds this same reference, so facts added later show up in the result without
	 * setting the container again.
	 */
	private final TargetFactsType m_targetFacts;
	
	public XCCDFTestResult114Proxy() {
		super(ms_objectFactory.createTestResult());
		m_targetFacts = ms_objectFactory.createTargetFactsType();
		// This must come after super, which stores the new TestResult in m_item.
		m_item.setTargetFacts(m_targetFacts);
	}
	
	@Override
	public void setTargetBenchmark(String benchmarkID) {
		TestResult.Benchmark value = new TestResult.Benchmark();
		value.setHref(benchmarkID);
		m_item.setBenchmark(value);
	}

	@Override
	public void setTestResultID(String resultID) {
		m_item.setMTestResultTypeID(resultID);
	}
	
	@Override
	public void setTestResultTitle(String title) {
		// Appends rather than replaces, so calling this twice leaves two titles.
		TextType tt = ms_objectFactory.createTextType();
		tt.setValue(title);
		m_item.getTitles().add(tt);
	}
	
	@Override
	public void setTestResultRemark(String remark) {
		TextType tt = ms_objectFactory.createTextType();
		tt.setValue(remark);
		m_item.getRemarks().add(tt);
	}
	
	@Override
	public void setTestResultIdentity(String identityName) {
		IdentityType it = ms_objectFactory.createIdentityType();
		// The identity is always marked authenticated and privileged, whatever name is passed.
		it.setAuthenticated(true);
		it.setPrivileged(true);
		it.setValue(identityName);
		m_item.setIdentity(it);
	}

	@Override
	public void setTestResultOrganization(String organization) {
		m_item.getOrganizations().add(organization);
	}
	
	@Override
	public void setTestResultProfile(String profileID) {
		IdrefType idref= ms_objectFactory.createIdrefType();
		idref.setIdref(profileID);
		m_item.setProfile(idref);
	}
	
	@Override
	public void setStartTime(Date startTime) {
		if (startTime == null) {
			throw new IllegalArgumentException("The date parameter cannot be null");
		}
		// The calendar takes the JVM default time zone, so the XML timestamp carries that zone's
		// offset for the same instant.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(startTime.getTime());
		m_item.setStartTime(ms_datatypeFactory.newXMLGregorianCalendar(gc));
	}

	@Override
	public void setStopTime(Date stopTime) {		
		if (stopTime == null) {
			throw new IllegalArgumentException("The date parameter cannot be null");
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(stopTime.getTime());
		m_item.setEndTime(ms_datatypeFactory.newXMLGregorianCalendar(gc));
	}

	@Override
	public void setTestSystem(String testSystem) {	
		if (testSystem == null) {
			throw new IllegalArgumentException("The test system parameter cannot be null");
		}
		m_item.setTestSystem(testSystem);
	}
	
	@Override
	public void addTarget(String nodeName) {
		// Each node name is stored three times: once as a target, and once each as a host_name
		// fact and an fqdn fact with the same value.
		m_item.getTargets().add(nodeName);
		
		FactType fact = ms_objectFactory.createFactType();
		fact.setType("string");
		fact.setName("urn:scap:fact:asset:identifier:host_name");
		fact.setValue(nodeName);
		m_targetFacts.getFacts().add(fact);
		fact = ms_objectFactory.createFactType();
		fact.setType("string");
		fact.setName("urn:scap:fact:asset:identifier:fqdn");
		fact.setValue(nodeName);
		m_targetFacts.getFacts().add(fact);
	}

	@Override
	public void addIPAddress(String ipAddress) {
		m_item.getTargetAddresses().add(ipAddress);
		FactType fact = ms_objectFactory.createFactType();
		fact.setType("string");
		// Only strings that NetUtils accepts as IPv6 get the ipv6 fact name. Every other string,
		// including a hostname or malformed text, is labelled ipv4.
		String value = 
				(NetUtils.isValidIPv6Address(ipAddress)) ? 
						"urn:scap:fact:asset:identifier:ipv6" :
							"urn:scap:fact:asset:identifier:ipv4" ;
		
		fact.setName(value);
		fact.setValue(ipAddress);
		m_targetFacts.getFacts().add(fact);
	}

	@Override
	public void addMacAddress(String macAddress) {
		// A MAC address becomes a fact only; unlike an IP address, it is not added to the target
		// address list.
		FactType fact = ms_objectFactory.createFactType();
		fact.setType("string");
		fact.setName("urn:scap:fact:asset:identifier:mac");
		fact.setValue(macAddress);
		m_targetFacts.getFacts().add(fact);
	}

	@Override
	public void addRuleResultTypeProxy(
			IXCCDFRuleResultTypeProxy<?> ruleResultTypeProxy) {
		// The cast expects a proxy wrapping a 1.1.4 RuleResultType; a proxy over another model's
		// type throws ClassCastException here.
		m_item.getRuleResults().add((RuleResultType)ruleResultTypeProxy.getProxiedItem());
	}

	@Override
	public void addScore(XCCDFScoringModel scoringModel, BigDecimal score, BigDecimal maxScore) {
		ScoreType scoreType = ms_objectFactory.createScoreType();
		// The scoring system comes from the model's URI. The maximum attribute is left unset when
		// maxScore is null.
		scoreType.setSystem(scoringModel.getModelURI());
		scoreType.setValue(score);
		if (maxScore != null)
			scoreType.setMaximum(maxScore);
		m_item.getScores().add(scoreType);
	}
	

}
