<?xml version="1.0" encoding="UTF-8"?>
<!--
  Writes the constant_variable that the testRef parameter names, for a PCK: the variable element
  and its values, unprefixed and without namespace declarations.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:oval-def="http://oval.mitre.org/XMLSchema/oval-definitions-5"
    exclude-result-prefixes="oval-def">
    <xsl:output method="xml" omit-xml-declaration="yes" indent="no"/>
    <xsl:param name="testRef"/>

    <xsl:template match="/">
        <xsl:for-each select="//oval-def:constant_variable[@id = $testRef]">
            <constant_variable>
                <xsl:copy-of select="@*"/>
                <xsl:for-each select="oval-def:value">
                    <value><xsl:value-of select="."/></value>
                </xsl:for-each>
            </constant_variable>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
