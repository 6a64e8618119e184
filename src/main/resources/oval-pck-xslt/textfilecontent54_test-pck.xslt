<?xml version="1.0" encoding="UTF-8"?>
<!--
  Writes the textfilecontent54_test that the testRef parameter names, for a PCK: the test element
  with its object and states in place of their references, unprefixed and without namespace
  declarations; the object and the states carry the schema_namespace of their schema.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ind="http://oval.mitre.org/XMLSchema/oval-definitions-5#independent"
    exclude-result-prefixes="ind">
    <xsl:output method="xml" omit-xml-declaration="yes" indent="no"/>
    <xsl:param name="testRef"/>
    <xsl:key name="id" match="*[@id]" use="@id"/>

    <xsl:template match="/">
        <xsl:for-each select="key('id', $testRef)[self::ind:textfilecontent54_test]">
            <textfilecontent54_test>
                <xsl:copy-of select="@*"/>
                <xsl:apply-templates select="key('id', ind:object/@object_ref)" mode="component"/>
                <xsl:for-each select="ind:state">
                    <xsl:apply-templates select="key('id', @state_ref)" mode="component"/>
                </xsl:for-each>
            </textfilecontent54_test>
        </xsl:for-each>
    </xsl:template>

    <xsl:template match="*" mode="component">
        <xsl:element name="{local-name()}">
            <xsl:copy-of select="@*"/>
            <xsl:attribute name="schema_namespace"><xsl:value-of select="namespace-uri()"/></xsl:attribute>
            <xsl:apply-templates select="*[local-name() != 'notes' and local-name() != 'Signature']" mode="copy"/>
        </xsl:element>
    </xsl:template>

    <xsl:template match="*" mode="copy">
        <xsl:element name="{local-name()}">
            <xsl:copy-of select="@*"/>
            <xsl:apply-templates mode="copy"/>
        </xsl:element>
    </xsl:template>
</xsl:stylesheet>
