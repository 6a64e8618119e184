/*
 * Lists the reasons a CPE 2.3 name can be deprecated and turns attribute text into one of them.
 */
package com.belbeno.nex.nsc.asset.cpe.xml;

/**
 * Why a CPE 2.3 name was deprecated, as written in the deprecated-by type attribute.
 */
public enum CPEDeprecationTypeEnumeration
{
    NAME_CORRECTION,
    NAME_REMOVAL,
    ADDITIONAL_INFORMATION;

    /**
     * @throws IllegalArgumentException if the text names no deprecation type
     */
    public static CPEDeprecationTypeEnumeration parse(String type)
    {
        for (CPEDeprecationTypeEnumeration value : values())
        {
            // Matches the exact constant name, case-sensitively: "NAME_CORRECTION" parses, while
            // "name correction" or null falls through to the exception.
            if (value.name().equals(type))
            {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown CPE deprecation type: " + type);
    }
}
