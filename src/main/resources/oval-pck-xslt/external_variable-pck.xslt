<?xml version="1.0" encoding="UTF-8"?>
<!--
  Writes the external_variable that the testRef parameter names, for a PCK: the variable element
  with its attributes, unprefixed and without namespace declarations (its value comes from the
  policy value bound to it when the checks run).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:oval-def="http://oval.mitre.org/XMLSchema/oval-definitions-5"
    exclude-result-prefixes="oval-def">
    <xsl:output method="xml" omit-xml-declaration="yes" indent="no"/>
    <xsl:param name="testRef"/>

    <xsl:template match="/">
        <xsl:for-each select="//oval-def:external_variable[@id = $testRef]">
            <external_variable>
                <xsl:copy-of select="@*"/>
            </external_variable>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
