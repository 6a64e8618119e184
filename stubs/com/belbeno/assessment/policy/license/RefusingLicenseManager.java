// Stand-in for the host's licence manager (ILicenseManager): there is no licence, so every option
// is refused.
package com.belbeno.assessment.policy.license;

import com.belbeno.license.LicenseStatus;

import java.util.Collections;

public class RefusingLicenseManager implements ILicenseManager
{
    @Override
    public LicenseStatus getLicenseStatusWithoutPerpetual()
    {
        return LicenseStatus.UNLICENSED;
    }

    @Override
    public boolean isLicensedOption(String optionName)
    {
        return false;
    }

    @Override
    public Iterable<String> getLicensedOptions()
    {
        return Collections.emptyList();
    }
}
