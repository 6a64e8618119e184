/*
 * Builds an XCCDF 1.2 TestResult for one assessment run, one setter or add call at a time, around
 * a TestResult created by a shared object factory. Target facts live in a per-instance
 * TargetFactsType that the constructor attaches to the TestResult once, so each later addTarget,
 * addIPAddress and addMacAddress call just appends facts to that shared object. Rule results,
 * scores, profile set-values and target id references are appended to the matching lists, and
 * title, remark and organization calls also append rather than replace. Times are converted from
 * java.util.Date to XML calendars.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFTestResultProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFScoringModel;
import com.belbeno.model.scap.jaxb.xccdf12.BenchmarkReferenceType;
import com.belbeno.model.scap.jaxb.xccdf12.FactType;
import com.belbeno.model.scap.jaxb.xccdf12.IdentityType;
import com.belbeno.model.scap.jaxb.xccdf12.IdrefType;
import com.belbeno.model.scap.jaxb.xccdf12.ObjectFactory;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileSetValueType;
import com.belbeno.model.scap.jaxb.xccdf12.RuleResultType;
import com.belbeno.model.scap.jaxb.xccdf12.ScoreType;
import com.belbeno.model.scap.jaxb.xccdf12.TargetFactsType;
import com.belbeno.model.scap.jaxb.xccdf12.TargetIdRefType;
import com.belbeno.model.scap.jaxb.xccdf12.TestResult;
import com.belbeno.model.scap.jaxb.xccdf12.TextType;
import com.belbeno.net.NetUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * XCCDFTestResult12Proxy proxies the XCCDF 1.2 specific TestResult instance.
 */
public class XCCDFTestResult12Proxy extends BaseXCCDFProxy<TestResult> implements IXCCDFTestResultProxy<TestResult>
{
	/**
	 * Constructs a new <code>XCCDFTestResult12Proxy</code>.
	 */
	public XCCDFTestResult12Proxy()
	{
		// The field initializer for m_targetFacts runs after this super call returns and before
		// the next line, so the facts object already exists when it is attached.
		super(ms_objectFactory.createTestResult());
		m_item.setTargetFacts(m_targetFacts);
	}

	@Override
	public void setTargetBenchmark(String benchmarkID)
	{
		BenchmarkReferenceType value = new BenchmarkReferenceType();
		// The same benchmark id is used as both href and id.
		value.setHref(benchmarkID);
		value.setId(benchmarkID);
		m_item.setBenchmark(value);
	}

	@Override
	public void setTestResultID(String resultID)
	{
		m_item.setMTestResultTypeID(resultID);
	}

	@Override
	public void setTestResultTitle(String title)
	{
		// Each call adds another title instead of replacing earlier ones; setTestResultRemark
		// behaves the same way for remarks.
		TextType tt = ms_objectFactory.createTextType();
		tt.setValue(title);
		m_item.getTitles().add(tt);
	}

	@Override
	public void setTestResultRemark(String remark)
	{
		TextType tt = ms_objectFactory.createTextType();
		tt.setValue(remark);
		m_item.getRemarks().add(tt);
	}

	@Override
	public void setTestResultIdentity(String identityName)
	{
		IdentityType it = ms_objectFactory.createIdentityType();
		// The identity is always recorded as authenticated and privileged, whatever the account.
		it.setAuthenticated(true);
		it.setPrivileged(true);
		it.setValue(identityName);
		m_item.setIdentity(it);
	}

	@Override
	public void setTestResultOrganization(String organization)
	{
		m_item.getOrganizations().add(organization);
	}

	@Override
	public void setTestResultProfile(String profileID)
	{
		IdrefType idref = ms_objectFactory.createIdrefType();
		idref.setIdref(profileID);
		m_item.setProfile(idref);
	}

	@Override
	public void setStartTime(Date startTime)
	{
		if (startTime == null) {
			throw new IllegalArgumentException("The date parameter cannot be null");
		}
		// The calendar uses the default time zone and takes only the instant from the Date;
		// setStopTime does the same for the end time.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(startTime.getTime());
		m_item.setStartTime(ms_datatypeFactory.newXMLGregorianCalendar(gc));
	}

	@Override
	public void setStopTime(Date stopTime)
	{
		if (stopTime == null) {
			throw new IllegalArgumentException("The date parameter cannot be null");
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(stopTime.getTime());
		m_item.setEndTime(ms_datatypeFactory.newXMLGregorianCalendar(gc));
	}

	@Override
	public void setTestSystem(String testSystem)
	{
		if (testSystem == null) {
			throw new IllegalArgumentException("The test system parameter cannot be null");
		}
		m_item.setTestSystem(testSystem);
	}

	@Override
	public void addTarget(String nodeName)
	{
		// The node name is recorded three times: in the targets list, as a host-name fact and as
		// an FQDN fact with the same value.
		m_item.getTargets().add(nodeName);

		// Add a host name and FQDN fact...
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
	public void addIPAddress(String ipAddress)
	{
		m_item.getTargetAddresses().add(ipAddress);

		// Add an IP address fact...
		FactType fact = ms_objectFactory.createFactType();
		fact.setType("string");
		// Any address that is not a valid IPv6 literal, including malformed input, is labelled as
		// IPv4.
		String value = NetUtils.isValidIPv6Address(ipAddress)
			? "urn:scap:fact:asset:identifier:ipv6"
			: "urn:scap:fact:asset:identifier:ipv4";
		fact.setName(value);
		fact.setValue(ipAddress);
		m_targetFacts.getFacts().add(fact);
	}

	@Override
	public void addMacAddress(String macAddress)
	{
		// Unlike addIPAddress, this puts the MAC address only into the facts, not into any address
		// list on the TestResult.
		FactType fact = ms_objectFactory.createFactType();
		fact.setType("string");
		fact.setName("urn:scap:fact:asset:identifier:mac");
		fact.setValue(macAddress);
		m_targetFacts.getFacts().add(fact);
	}

	@Override
	public void addRuleResultTypeProxy(IXCCDFRuleResultTypeProxy<?> ruleResultTypeProxy)
	{
		m_item.getRuleResults().add(
			(RuleResultType)ruleResultTypeProxy.getProxiedItem());

	}

	@Override
	public void addScore(XCCDFScoringModel scoringModel, BigDecimal score, BigDecimal maxScore)
	{
		ScoreType scoreType = ms_objectFactory.createScoreType();
		scoreType.setSystem(scoringModel.getModelURI());
		scoreType.setValue(score);
		// A null maximum leaves the attribute unset, so only the score value and the model URI are
		// written.
		if (maxScore != null) {
			scoreType.setMaximum(maxScore);
		}
		m_item.getScores().add(scoreType);
	}

	public void addTargetIDRef(String assetID)
	{

		final String targetIDRefSystemAssetIdentification = "http://scap.nist.gov/schema/asset-identification/1.1";
		TargetIdRefType targetIDRefType = ms_objectFactory.createTargetIdRefType();
		targetIDRefType.setSystem(targetIDRefSystemAssetIdentification);
		targetIDRefType.setHref("");
		targetIDRefType.setName(assetID);
		// The reference is wrapped through the factory's TestResult-specific creator before it is
		// added to the list.
		m_item.getTargetIdRevesAndAnies().add(ms_objectFactory.createTestResultTargetIdRef(targetIDRefType));
	}

	public void addProfileSetValue(List<PolicyValue> policyValues)
	{
		// Set-values are built in a separate list and appended in one addAll, in the caller's
		// order; an empty list adds nothing, and values already present are kept.
		List<Object> profileSetValues = new ArrayList<>();
		for (PolicyValue policyValue : policyValues) {
			ProfileSetValueType profileSetValue = new ProfileSetValueType();
			profileSetValue.setIdref(policyValue.getID());
			profileSetValue.setValue(policyValue.getValue());
			profileSetValues.add(profileSetValue);
		}
		m_item.getSetValuesAndSetComplexValues().addAll(profileSetValues);
	}

	private static final ObjectFactory ms_objectFactory = new ObjectFactory();
	/**
	 * One facts object per proxy; the constructor attaches it, and the add methods fill it
	 * afterwards.
	 */
	private final TargetFactsType m_targetFacts = ms_objectFactory.createTargetFactsType();

}
