/*
 * Type-safe string identifier that keeps report template IDs apart from other string IDs.
 */
package com.belbeno.nex.nsc.report;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * Identifier of a report template.
 */
public class ReportTemplateID extends TypeSafeStringID
{
    public ReportTemplateID(String ID)
    {
        super(ID);
    }
}
