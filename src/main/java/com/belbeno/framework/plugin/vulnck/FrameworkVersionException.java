/*
 * Reports that a check needs a newer framework; the message names the check and gives both version
 * numbers.
 */
package com.belbeno.framework.plugin.vulnck;

/**
 * A check needs a newer check framework than the running one.
 */
public class FrameworkVersionException extends Exception
{
    public FrameworkVersionException(String check, int checkVersion, int frameworkVersion)
    {
        super("Check " + check + " requires check framework version " + checkVersion
            + " but the framework version is " + frameworkVersion);
    }
}
