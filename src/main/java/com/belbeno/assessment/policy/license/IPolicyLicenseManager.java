package com.belbeno.assessment.policy.license;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.nsc.report.ReportTemplateID;

import java.util.Collection;

/**
 * Information about the valid Policy product editions.
 */
public interface IPolicyLicenseManager {

    /**
     * Does the license have the permission/grant for the corresponding Policy Benchmark?
     * @param policyMeta the Policy Benchmark's metadata
     * @param licenseOptions a Collection of the licensed options
     * @return true should be returned if the permission/grant is present; otherwise, false.
     */
    boolean isLicensedPolicyBenchmark(PolicyBenchmark policyMeta, Collection<LicensedOption> licenseOptions);

    /**
     * @return true if the given site is licensed for Custom Content
     */
    boolean isLicensedForCustomContent(SiloID siloId);

    /**
     * @return true if the given site is licensed for Policy Engine V2
     */
    boolean isLicensedForPolicyEngineV2(SiloID siloId);

    /**
     * @param contentName content name to check license for; should not be null
     * @param contentVersion content version to check license for; should not be null
     * @param license the {@link ILicenseManager} to check license for
     * @param reportFeatures the report feature set
     * @return whether the license allows use of the given content, whether factory content or custom content
     */
    boolean isLicensedForContent(String contentName, String contentVersion, ILicenseManager license,
            IFeatureSet<ReportTemplateID> reportFeatures);

    /**
     * @return true if the base install is licensed for PolicyEngine V2
     */
    boolean isBaseInstallLicensedForPolicyEngineV2();

    /**
     * @return true if the given site is licensed for the Policy Editor
     */
    boolean isLicensedForEditor(SiloID siloId);

    /**
     * @param categoryId ID of the particular category
     * @param siloId the siloID to check the category license
     * @return true if the given site is licensed for the specified category
     */
    boolean isLicensedCategory(PolicyCategoryID categoryId, SiloID siloId);

    /**
     * @param licenseOptions Collection of the licensed options to check for PolicyEngineV2 license entitlement
     * @return true if given LicensedOptions are licensed for PolicyEngineV2
     */
    boolean isLicensedForPolicyEngineV2(Collection<LicensedOption> licenseOptions);

    /**
     * @param featureSet a feature set to check license status for
     * @return true if the given set of options is licensed for custom content
     */
    boolean isLicensedForCustomContent(IFeatureSet<ReportTemplateID> featureSet);
}
