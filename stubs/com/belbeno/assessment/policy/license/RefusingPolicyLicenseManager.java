// Stand-in for the host's policy licence manager (IPolicyLicenseManager): there is no licence,
// so every question is answered no.
package com.belbeno.assessment.policy.license;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.nsc.report.ReportTemplateID;

import java.util.Collection;

public class RefusingPolicyLicenseManager implements IPolicyLicenseManager
{
    @Override
    public boolean isLicensedPolicyBenchmark(PolicyBenchmark policyMeta, Collection<LicensedOption> licenseOptions)
    {
        return false;
    }

    @Override
    public boolean isLicensedForCustomContent(SiloID siloId)
    {
        return false;
    }

    @Override
    public boolean isLicensedForPolicyEngineV2(SiloID siloId)
    {
        return false;
    }

    @Override
    public boolean isLicensedForContent(String contentName, String contentVersion, ILicenseManager license,
            IFeatureSet<ReportTemplateID> reportFeatures)
    {
        return false;
    }

    @Override
    public boolean isBaseInstallLicensedForPolicyEngineV2()
    {
        return false;
    }

    @Override
    public boolean isLicensedForEditor(SiloID siloId)
    {
        return false;
    }

    @Override
    public boolean isLicensedCategory(PolicyCategoryID categoryId, SiloID siloId)
    {
        return false;
    }

    @Override
    public boolean isLicensedForPolicyEngineV2(Collection<LicensedOption> licenseOptions)
    {
        return false;
    }

    @Override
    public boolean isLicensedForCustomContent(IFeatureSet<ReportTemplateID> featureSet)
    {
        return false;
    }
}
