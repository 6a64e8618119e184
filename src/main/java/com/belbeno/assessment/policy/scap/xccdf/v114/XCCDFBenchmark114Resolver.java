/*
 * Resolves XCCDF 1.1.4 profile selectors by dropping earlier selectors that a later one of the
 * same kind and idref overrides. It also turns an unmarshalled 1.1.4 Benchmark into its proxy for
 * the resolver logic in the base class.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.resolver.XCCDFBenchmarkResolver;
import com.belbeno.model.scap.jaxb.xccdf114.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf114.Profile;
import com.belbeno.model.scap.jaxb.xccdf114.ProfileRefineRuleType;
import com.belbeno.model.scap.jaxb.xccdf114.ProfileRefineValueType;
import com.belbeno.model.scap.jaxb.xccdf114.ProfileSelectType;
import com.belbeno.model.scap.jaxb.xccdf114.ProfileSetValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XCCDF version 1.1.4 implementation of benchmark resolver.
 */
public class XCCDFBenchmark114Resolver extends XCCDFBenchmarkResolver {

    /*
        Keeps only the last selector of each kind for a given idref; an earlier one
        with the same idref is removed when a later one is added.
        */
    @Override
    protected List<Object> resolveSelects(List<Object> valueList) {
        // The four maps are separate, so a select and a refine-rule for the same idref both
        // survive; only a repeat of the same selector kind replaces the earlier one.
        List<Object> objectList = new ArrayList<>();
        Map<String, ProfileRefineRuleType> prrtMap = new HashMap<String, ProfileRefineRuleType>();
        Map<String, ProfileSetValueType> psvtMap = new HashMap<String, ProfileSetValueType>();
        Map<String, ProfileRefineValueType> prvtMap = new HashMap<String, ProfileRefineValueType>();
        Map<String, ProfileSelectType> pstMap = new HashMap<String, ProfileSelectType>();

        for (Object selector : valueList) {
            if (selector instanceof ProfileRefineRuleType) {
                ProfileRefineRuleType prrt = (ProfileRefineRuleType) selector;
                // Removing the earlier selector and then appending the new one moves the survivor
                // to the later position: [select A, set-value B, select A] becomes [set-value B,
                // select A].
                if (prrtMap.containsKey(prrt.getIdref())) {
                    objectList.remove(prrtMap.get(prrt.getIdref()));
                }
                prrtMap.put(prrt.getIdref(), prrt);
            }
            else if (selector instanceof ProfileSetValueType) {
                ProfileSetValueType psvt = (ProfileSetValueType) selector;
                if (psvtMap.containsKey(psvt.getIdref())) {
                    objectList.remove(psvtMap.get(psvt.getIdref()));
                }
                psvtMap.put(psvt.getIdref(), psvt);
            } else if(selector instanceof ProfileRefineValueType) {
                ProfileRefineValueType prvt = (ProfileRefineValueType) selector;
                if (prvtMap.containsKey(prvt.getIdref())) {
                    objectList.remove(prvtMap.get(prvt.getIdref()));
                }
                prvtMap.put(prvt.getIdref(), prvt);
            } else if(selector instanceof ProfileSelectType) {
                ProfileSelectType pst = (ProfileSelectType) selector;
                if (pstMap.containsKey(pst.getIdref())) {
                    objectList.remove(pstMap.get(pst.getIdref()));
                }
                pstMap.put(pst.getIdref(), pst);
            }
            // Every selector is appended, including types not matched above, so unknown kinds pass
            // through unchanged and in order.
            objectList.add(selector);
        }
        return objectList;
    }

    @Override
    public IXCCDFBenchmarkProxy<Benchmark, Profile> createXCCDFBenchmarkProxy(Object benchmark) {
        // Any object other than a 1.1.4 Benchmark is rejected with an IllegalArgumentException.
        if (benchmark instanceof Benchmark) {
            return new XCCDFBenchmark114Proxy((Benchmark)benchmark);
        }else {
            throw new IllegalArgumentException("The parameter must be of benchmark 114 type");
        }
    }
}
