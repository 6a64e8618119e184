/*
 * Resolves XCCDF 1.2 profile entries and wraps 1.2 benchmark objects in proxies for the base
 * resolver. resolveSelects walks the entry list once, in order. For each of four entry kinds it
 * keeps only the last entry seen per idref, so a later entry overrides an earlier one and takes
 * the later position. Entries of any other kind pass through untouched. createXCCDFBenchmarkProxy
 * accepts only a 1.2 Benchmark.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.resolver.XCCDFBenchmarkResolver;
import com.belbeno.model.scap.jaxb.xccdf12.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf12.Profile;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileRefineRuleType;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileRefineValueType;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileSelectType;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileSetValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An extension of the base <code>XCCDFBenchmarkResolver</code> class
 * that implements resolving XCCDF benchmarks for version 1.2
 * of XCCDF.
 * @see com.belbeno.assessment.policy.scap.xccdf.resolver.XCCDFBenchmarkResolver
 *
 */
public class XCCDFBenchmark12Resolver extends XCCDFBenchmarkResolver {

	/**
	 * Each kind has its own idref map, so a select and a set-value that share an idref are both
	 * kept. Only a repeat within the same kind evicts the earlier entry.
	 */
	@Override
	protected List<Object> resolveSelects(List<Object> valueList) {
		List<Object> objectList = new ArrayList<Object>();
		Map<String, ProfileRefineRuleType> profileRefineRuleTypeMap = new HashMap<>();
		Map<String, ProfileSetValueType> profileSetValueTypeMap = new HashMap<>();
		Map<String, ProfileRefineValueType> profileRefineValueTypeMap = new HashMap<>();
		Map<String, ProfileSelectType> profileSelectTypeMap = new HashMap<>();
		
		for(Object selector : valueList) {
			if (selector instanceof ProfileRefineRuleType) {
				ProfileRefineRuleType prrt = (ProfileRefineRuleType) selector;
				if (profileRefineRuleTypeMap.containsKey(prrt.getIdref())) {
					// List.remove drops the earlier entry by equals. Example: [select a, set-value
					// v, select a] becomes [set-value v, select a].
					objectList.remove(profileRefineRuleTypeMap.get(prrt.getIdref()));
				}
				profileRefineRuleTypeMap.put(prrt.getIdref(), prrt);				
			} else if (selector instanceof ProfileSetValueType) {
				ProfileSetValueType psvt = (ProfileSetValueType) selector;
				if (profileSetValueTypeMap.containsKey(psvt.getIdref())) {
					objectList.remove(profileSetValueTypeMap.get(psvt.getIdref()));
				}
				profileSetValueTypeMap.put(psvt.getIdref(), psvt);				
			} else if (selector instanceof ProfileRefineValueType) {
				ProfileRefineValueType prvt = (ProfileRefineValueType)selector;
				if (profileRefineValueTypeMap.containsKey(prvt.getIdref())) {
					objectList.remove(profileRefineValueTypeMap.get(prvt.getIdref()));
				}
				profileRefineValueTypeMap.put(prvt.getIdref(), prvt);				
			} else if (selector instanceof ProfileSelectType) {
				ProfileSelectType pst = (ProfileSelectType)selector;
				if (profileSelectTypeMap.containsKey(pst.getIdref())) {
					objectList.remove(profileSelectTypeMap.get(pst.getIdref()));
				}
				profileSelectTypeMap.put(pst.getIdref(), pst);				
			}
			objectList.add(selector);
		}
		
		return objectList;
	}

	@Override
	public IXCCDFBenchmarkProxy<Benchmark, Profile> createXCCDFBenchmarkProxy(Object benchmark) {
		// Any other argument, including null since instanceof is false for null, ends in
		// IllegalArgumentException.
		if (benchmark instanceof Benchmark) {
			return new XCCDFBenchmark12Proxy((Benchmark)benchmark);
		}
		throw new IllegalArgumentException("The parameter must be of benchmark 114 type");
	}
	
	
}
