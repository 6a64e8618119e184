/*
 * Setters that build one test result on a proxied item: benchmark, identity, profile, run times,
 * test system and target addresses. Rule results are added one proxy at a time, and each score is
 * given with its scoring model and maximum.
 */
package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.scap.ISCAPProxy;

import java.math.BigDecimal;
import java.util.Date;

public interface IXCCDFTestResultProxy<T> extends ISCAPProxy<T>
{
	/**
	 * Asset identifier type URNs that name which kind of address or name a target fact holds.
	 */
	public static final String MAC_ADDRESS_TYPE = "urn:scap:fact:asset:identifier:mac";
	public static final String HOSTNAME_TYPE = "urn:scap:fact:asset:identifier:host_name";
	public static final String IP4_ADDRESS_TYPE = "urn:scap:fact:asset:identifier:ipv4";
	public static final String IP6_ADDRESS_TYPE = "urn:scap:fact:asset:identifier:ipv6";
	public static final String FQDN_TYPE = "urn:scap:fact:asset:identifier:fqdn";
	/**
	 * Fact data type, given as a plain name rather than a URN like the identifier types above.
	 */
	public static final String FACT_TYPE = "string";

	void setTargetBenchmark(String targetBenchmark);

	void setTestResultID(String value);

	void setTestResultTitle(String value);

	void setTestResultRemark(String value);

	void setTestResultIdentity( String value );

	void setTestResultOrganization( String value );

	void setTestResultProfile( String value );

	void setStartTime( Date startTime );

	void setStopTime( Date stopTime );

	void setTestSystem( String testSystem );

	void addTarget( String target );

	void addMacAddress( String macAddress );

	void addIPAddress( String ipAddress );

	void addRuleResultTypeProxy( IXCCDFRuleResultTypeProxy<?> ruleResultTypeProxy );

	void addScore(XCCDFScoringModel model, BigDecimal score, BigDecimal maxScore);
}
