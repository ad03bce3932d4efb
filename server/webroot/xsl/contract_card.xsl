<?xml version="1.0" encoding="UTF-8"?>
<!-- Карточка договора (ContractCard2): XML договора (card/contract) в XSL-FO; из FO сервер делает PDF. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
    <xsl:template match="/card">
        <fo:root font-family="DejaVu Sans, sans-serif" font-size="10pt">
            <fo:layout-master-set>
                <fo:simple-page-master master-name="A4" page-height="297mm" page-width="210mm" margin="15mm">
                    <fo:region-body/>
                </fo:simple-page-master>
            </fo:layout-master-set>
            <fo:page-sequence master-reference="A4">
                <fo:flow flow-name="xsl-region-body">
                    <xsl:apply-templates select="contract"/>
                </fo:flow>
            </fo:page-sequence>
        </fo:root>
    </xsl:template>

    <xsl:template match="contract">
        <fo:block font-size="14pt" font-weight="bold" space-after="5mm">Договор <xsl:value-of select="@title"/></fo:block>
        <fo:block>Период: <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></fo:block>
        <fo:block>Комментарий: <xsl:value-of select="@comment"/></fo:block>
        <fo:block space-after="3mm">Лимит: <xsl:value-of select="@limit"/></fo:block>
        <xsl:for-each select="parameters/parameter">
            <fo:block><xsl:value-of select="@title"/>: <xsl:value-of select="@value"/></fo:block>
        </xsl:for-each>
        <xsl:for-each select="customer/field">
            <fo:block><xsl:value-of select="@key"/>: <xsl:value-of select="@value"/></fo:block>
        </xsl:for-each>
        <xsl:for-each select="sub/contract | super/contract">
            <fo:block space-before="3mm">Связанный договор <xsl:value-of select="@title"/></fo:block>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
