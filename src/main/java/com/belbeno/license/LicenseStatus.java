/*
 * The three states the installed licence can be in: licensed, expired or unlicensed.
 */
package com.belbeno.license;

/**
 * State of the installed licence.
 */
public enum LicenseStatus
{
    LICENSED,
    EXPIRED,
    UNLICENSED
}
