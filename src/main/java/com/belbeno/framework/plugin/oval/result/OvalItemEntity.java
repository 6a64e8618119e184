/*
 * Stores one entity of a collected item and compares two entities by all four fields. hashCode and
 * equals use the same fields, so entities behave consistently in hash collections. A null name or
 * value is accepted by both methods.
 */
package com.belbeno.framework.plugin.oval.result;

import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;

import java.util.Objects;

/**
 * One entity (name, data type, status, value) of a collected OVAL item. Value equality.
 */
public class OvalItemEntity {

    /**
     * @param value The value as text; null when the entity was not collected.
     */
    public OvalItemEntity(final String name, final OvalDataTypeEnumeration dataType,
            final OvalStatusEnumeration status, final String value) {
        m_name = name;
        m_dataType = dataType;
        m_status = status;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public OvalStatusEnumeration getStatus() {
        return m_status;
    }

    public String getValue() {
        return m_value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_name, m_dataType, m_status, m_value);
    }

    @Override
    public boolean equals(final Object anObject) {
        if (anObject == this) {
            return true;
        }
        if (!(anObject instanceof OvalItemEntity)) {
            return false;
        }
        final OvalItemEntity peer = (OvalItemEntity) anObject;
        // The enum fields are compared by identity, which is exact because each constant has a
        // single instance. The strings go through Objects.equals, so two null values count as
        // equal.
        return Objects.equals(m_name, peer.m_name) && m_dataType == peer.m_dataType
                && m_status == peer.m_status && Objects.equals(m_value, peer.m_value);
    }

    @Override
    public String toString() {
        // A null value prints as "name=null"; status and data type are left out.
        return m_name + "=" + m_value;
    }

    private final String m_name;
    private final OvalDataTypeEnumeration m_dataType;
    private final OvalStatusEnumeration m_status;
    private final String m_value;
}
