package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.plugin.vulnck.TestException;

/**
 * This class represents an entity type of record.
 */
public abstract class OvalEntityRecordValue
{
    /**
     * Compares the values of two records and returns the result.
     * 
     * @param checkContext The check state containing query results.
     * @param otherRecord The record to be compared to this.
     * @return 0 if the record value of this state equals the record value of otherRecord, -1 if not.
     * @throws TestException If comparison testing is not supported.
     */
    public int compareTo(
        OvalCheckContext checkContext,
        OvalEntityRecordValue otherRecord) throws TestException
    {
        // Default for record types that cannot be compared; subclasses override it. This is not
        // Comparable.compareTo.
        throw new TestException("Comparsion to other record type is not supported.");
    }

    /**
     * Returns the record string representation of the item.
     * 
     * @param checkContext The check state containing query results.
     * @return The item's string representation.
     * @throws TestException If the operation is not supported.
     */
    public String toItemString(OvalCheckContext checkContext) throws TestException
    {
        // Default for record types that have no string form; subclasses override it.
        throw new TestException("The operation is not supported.");
    }

    /**
     * Local element name of a field, compared after any namespace prefix has been removed.
     */
    protected static final String FIELD_ENTITY_NAME = "field";
    protected static final String NAME_ATTRIBUTE = "name";
}
