package com.belbeno.assessment.policy.license;

import com.belbeno.license.LicenseStatus;

/**
 * Minimal interface for license manager.
 */
public interface ILicenseManager
{
    /**
     * @return the current license status, without perpetual licenses
     */
    LicenseStatus getLicenseStatusWithoutPerpetual();

    /**
     * Does the license have the permission/grant for the corresponding LicenseOption?
     * @param optionName the license option to test for
     * @return true should be returned if the permission/grant is present; otherwise, false.
     */
    boolean isLicensedOption(String optionName);

    /**
     * Retrieve Iterable to list of licensed option IDs.
     * @return Iterable of licensed options
     */
    Iterable<String> getLicensedOptions();

}
