<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the HTML document that PDFEngine reads with JTidy into XSL-FO for FOP. JTidy's elements
  carry no namespace, so plain names are matched. Each element's style attribute (PDFEngine copies
  the CSS class rules into it) becomes FO attributes of the same names.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">

  <xsl:template match="/">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-width="21cm" page-height="29.7cm" margin="1.5cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="11pt">
          <fo:block>
            <xsl:apply-templates select="//body"/>
          </fo:block>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <!-- "name:value;name:value" becomes attributes; a declaration without a name is passed over -->
  <xsl:template name="style">
    <xsl:param name="s" select="@style"/>
    <xsl:if test="contains($s, ':')">
      <xsl:variable name="decl" select="substring-before(concat($s, ';'), ';')"/>
      <xsl:variable name="name" select="normalize-space(substring-before($decl, ':'))"/>
      <xsl:if test="$name != ''">
        <xsl:attribute name="{$name}">
          <xsl:value-of select="normalize-space(substring-after($decl, ':'))"/>
        </xsl:attribute>
      </xsl:if>
      <xsl:call-template name="style">
        <xsl:with-param name="s" select="substring-after($s, ';')"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <xsl:template match="body|div|p|center|blockquote|pre|ul|ol|li|form|address">
    <fo:block space-after="4pt">
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="h1|h2|h3|h4|h5|h6">
    <fo:block font-weight="bold" space-after="6pt" font-size="{22 - 2 * substring(name(), 2)}pt">
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="b|strong">
    <fo:inline font-weight="bold">
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:inline>
  </xsl:template>

  <xsl:template match="i|em">
    <fo:inline font-style="italic">
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:inline>
  </xsl:template>

  <xsl:template match="u">
    <fo:inline text-decoration="underline">
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:inline>
  </xsl:template>

  <xsl:template match="span|a|font|small|big">
    <fo:inline>
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </fo:inline>
  </xsl:template>

  <xsl:template match="br">
    <fo:block/>
  </xsl:template>

  <xsl:template match="img">
    <fo:external-graphic src="url('{@src}')">
      <xsl:if test="@width"><xsl:attribute name="content-width"><xsl:value-of select="@width"/>px</xsl:attribute></xsl:if>
      <xsl:if test="@height"><xsl:attribute name="content-height"><xsl:value-of select="@height"/>px</xsl:attribute></xsl:if>
      <xsl:call-template name="style"/>
    </fo:external-graphic>
  </xsl:template>

  <xsl:template match="table">
    <fo:table width="100%" table-layout="fixed" space-after="6pt">
      <xsl:call-template name="style"/>
      <fo:table-body>
        <xsl:apply-templates select="tr|thead/tr|tbody/tr|tfoot/tr"/>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <xsl:template match="tr">
    <fo:table-row>
      <xsl:call-template name="style"/>
      <xsl:apply-templates select="td|th"/>
    </fo:table-row>
  </xsl:template>

  <xsl:template match="td|th">
    <fo:table-cell border="0.5pt solid black" padding="2pt">
      <xsl:if test="self::th"><xsl:attribute name="font-weight">bold</xsl:attribute></xsl:if>
      <xsl:call-template name="style"/>
      <fo:block>
        <xsl:apply-templates/>
      </fo:block>
    </fo:table-cell>
  </xsl:template>

  <xsl:template match="head|script|style"/>
</xsl:stylesheet>
