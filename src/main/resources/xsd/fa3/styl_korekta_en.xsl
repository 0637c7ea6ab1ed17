<?xml version="1.0" encoding="UTF-8"?>
<!--
  FA(3) e-invoice (correction) to HTML (English), for the preview and, through openhtmltopdf, the PDF.
  Self-contained (no xsl:include/import: the program compiles it with external stylesheets off).
  Parameters set by InvoiceExporterServiceImpl: qrCodeBase64, qrCode2Base64 (data URIs), ksefNumber,
  ksefSubmissionDate, logoBase64 (data URI), proforma ("1"), documentWarning, correctionBefore,
  correctionAfter (plain decimals), correctionWarning.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fa="http://crd.gov.pl/wzor/2025/06/25/13775/"
    exclude-result-prefixes="fa">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:param name="qrCodeBase64" select="''"/>
  <xsl:param name="qrCode2Base64" select="''"/>
  <xsl:param name="ksefNumber" select="''"/>
  <xsl:param name="ksefSubmissionDate" select="''"/>
  <xsl:param name="logoBase64" select="''"/>
  <xsl:param name="proforma" select="''"/>
  <xsl:param name="documentWarning" select="''"/>
  <xsl:param name="correctionBefore" select="''"/>
  <xsl:param name="correctionAfter" select="''"/>
  <xsl:param name="correctionWarning" select="''"/>

  <xsl:decimal-format name="num" decimal-separator="." grouping-separator="," NaN="" infinity="∞"/>

  <xsl:variable name="fa" select="/fa:Faktura/fa:Fa"/>
  <xsl:variable name="waluta" select="normalize-space($fa/fa:KodWaluty)"/>

  <!-- ============================== helpers ============================== -->

  <xsl:template name="kwota">
    <xsl:param name="v"/>
    <xsl:if test="string(normalize-space($v)) != ''">
      <xsl:value-of select="format-number(number($v), '#,##0.00', 'num')"/>
    </xsl:if>
  </xsl:template>

  <xsl:template name="ilosc">
    <xsl:param name="v"/>
    <xsl:if test="string(normalize-space($v)) != ''">
      <xsl:value-of select="format-number(number($v), '#,##0.######', 'num')"/>
    </xsl:if>
  </xsl:template>

  <xsl:template name="data">
    <xsl:param name="v"/>
    <xsl:value-of select="substring(normalize-space($v), 1, 10)"/>
  </xsl:template>

  <xsl:template name="wiersz">
    <xsl:param name="label"/>
    <xsl:param name="value"/>
    <xsl:if test="string(normalize-space($value)) != ''">
      <tr><th class="l"><xsl:value-of select="$label"/></th><td><xsl:value-of select="$value"/></td></tr>
    </xsl:if>
  </xsl:template>

  <xsl:template name="kraj">
    <xsl:param name="v"/>
    <xsl:if test="string(normalize-space($v)) != '' and normalize-space($v) != 'PL'">
      <xsl:value-of select="concat(' (', normalize-space($v), ')')"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="*" mode="adres">
    <div><xsl:value-of select="fa:AdresL1"/></div>
    <xsl:if test="fa:AdresL2"><div><xsl:value-of select="fa:AdresL2"/></div></xsl:if>
    <xsl:if test="normalize-space(fa:KodKraju) != 'PL'"><div><xsl:value-of select="fa:KodKraju"/></div></xsl:if>
    <xsl:if test="fa:GLN"><div class="small">GLN: <xsl:value-of select="fa:GLN"/></div></xsl:if>
  </xsl:template>

  <xsl:template match="*" mode="identyfikacja">
    <div class="nazwa"><xsl:value-of select="fa:Nazwa"/></div>
    <xsl:choose>
      <xsl:when test="fa:NIP">
        <div>Tax ID (NIP): <xsl:value-of select="concat(normalize-space(../fa:PrefiksPodatnika), fa:NIP)"/></div>
      </xsl:when>
      <xsl:when test="fa:NrVatUE">
        <div>EU VAT number: <xsl:value-of select="concat(fa:KodUE, fa:NrVatUE)"/></div>
      </xsl:when>
      <xsl:when test="fa:NrID">
        <div>Tax identifier: <xsl:value-of select="fa:NrID"/><xsl:call-template name="kraj"><xsl:with-param name="v" select="fa:KodKraju"/></xsl:call-template></div>
      </xsl:when>
      <xsl:when test="fa:IDWew">
        <div>Tax identifier: <xsl:value-of select="fa:IDWew"/></div>
      </xsl:when>
      <xsl:when test="fa:BrakID = 1">
        <div>No identifier</div>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*" mode="podmiot">
    <xsl:param name="tytul"/>
    <td class="party">
      <h3><xsl:value-of select="$tytul"/></h3>
      <xsl:apply-templates select="fa:DaneIdentyfikacyjne" mode="identyfikacja"/>
      <xsl:apply-templates select="fa:Adres" mode="adres"/>
      <xsl:if test="fa:AdresKoresp">
        <div class="small sub">Correspondence address:</div>
        <xsl:apply-templates select="fa:AdresKoresp" mode="adres"/>
      </xsl:if>
      <xsl:if test="fa:NrEORI"><div class="small">EORI: <xsl:value-of select="fa:NrEORI"/></div></xsl:if>
      <xsl:for-each select="fa:DaneKontaktowe">
        <xsl:if test="fa:Email|fa:EmailPU"><div class="small">E-mail: <xsl:value-of select="fa:Email|fa:EmailPU"/></div></xsl:if>
        <xsl:if test="fa:Telefon|fa:TelefonPU"><div class="small">Phone: <xsl:value-of select="fa:Telefon|fa:TelefonPU"/></div></xsl:if>
      </xsl:for-each>
      <xsl:if test="fa:NrKlienta"><div class="small">Customer number: <xsl:value-of select="fa:NrKlienta"/></div></xsl:if>
      <xsl:if test="fa:Rola|fa:OpisRoli|fa:RolaPU">
        <div class="small">Role: <xsl:value-of select="fa:OpisRoli"/><xsl:if test="not(fa:OpisRoli)"><xsl:value-of select="fa:Rola|fa:RolaPU"/></xsl:if></div>
      </xsl:if>
      <xsl:if test="fa:Udzial"><div class="small">Share: <xsl:value-of select="fa:Udzial"/>%</div></xsl:if>
    </td>
  </xsl:template>

  <!-- ============================== document ============================== -->

  <xsl:template match="/">
    <html lang="en">
      <head>
        <meta charset="UTF-8"/>
        <title><xsl:value-of select="$fa/fa:P_2"/></title>
        <style type="text/css">
          @page { size: A4; margin: 14mm 12mm; }
          body { font-family: 'Roboto', 'DejaVu Sans', Arial, sans-serif; font-size: 9pt; color: #222; margin: 0; }
          h1 { font-size: 16pt; margin: 0 0 2pt 0; }
          h2 { font-size: 11pt; margin: 12pt 0 4pt 0; border-bottom: 1px solid #999; padding-bottom: 2pt; }
          h3 { font-size: 10pt; margin: 0 0 4pt 0; color: #444; }
          table { border-collapse: collapse; width: 100%; }
          table.grid th, table.grid td { border: 1px solid #bbb; padding: 3pt 4pt; vertical-align: top; }
          table.grid th { background: #eee; font-weight: bold; text-align: center; }
          table.info th.l { text-align: left; font-weight: normal; color: #555; padding: 1pt 8pt 1pt 0; width: 40%; }
          table.info td { padding: 1pt 0; font-weight: bold; }
          td.party { width: 50%; vertical-align: top; padding: 6pt; border: 1px solid #ccc; }
          td.num, th.num { text-align: right; white-space: nowrap; }
          tr.przed td { color: #777; font-style: italic; }
          .nazwa { font-weight: bold; font-size: 10pt; }
          .small { font-size: 8pt; color: #444; }
          .sub { margin-top: 4pt; }
          .warning { border: 1px solid #c77; background: #fdecea; color: #7a1f1f; padding: 5pt; margin: 6pt 0; }
          .note { border: 1px solid #ccc; background: #f6f6f6; padding: 5pt; margin: 6pt 0; }
          .total { font-size: 12pt; font-weight: bold; text-align: right; margin-top: 6pt; }
          .ksef { font-family: 'Roboto Mono', monospace, 'Roboto'; }
          img.logo { max-height: 60px; max-width: 200px; }
          img.qr { width: 120px; height: 120px; }
          .footer { margin-top: 14pt; font-size: 7pt; color: #777; border-top: 1px solid #ccc; padding-top: 3pt; }
        </style>
      </head>
      <body>
        <xsl:apply-templates select="/fa:Faktura"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="fa:Faktura">
    <xsl:variable name="rodzaj" select="normalize-space($fa/fa:RodzajFaktury)"/>

    <!-- header: title, number, dates, logo -->
    <table>
      <tr>
        <td style="vertical-align: top;">
          <h1>
            <xsl:choose>
              <xsl:when test="$proforma = '1'">Proforma invoice</xsl:when>
              <xsl:when test="$rodzaj = 'KOR'">Corrective invoice</xsl:when>
              <xsl:when test="$rodzaj = 'ZAL'">Advance invoice</xsl:when>
              <xsl:when test="$rodzaj = 'ROZ'">Settlement invoice</xsl:when>
              <xsl:when test="$rodzaj = 'UPR'">Simplified invoice</xsl:when>
              <xsl:when test="$rodzaj = 'KOR_ZAL'">Correction of advance invoice</xsl:when>
              <xsl:when test="$rodzaj = 'KOR_ROZ'">Correction of settlement invoice</xsl:when>
              <xsl:otherwise>VAT invoice</xsl:otherwise>
            </xsl:choose>
          </h1>
          <div class="nazwa">Number: <xsl:value-of select="$fa/fa:P_2"/></div>
        </td>
        <td style="text-align: right; vertical-align: top;">
          <xsl:if test="$logoBase64 != ''"><img class="logo" src="{$logoBase64}" alt="logo"/></xsl:if>
        </td>
      </tr>
    </table>

    <table class="info">
      <xsl:call-template name="wiersz">
        <xsl:with-param name="label">Issue date</xsl:with-param>
        <xsl:with-param name="value"><xsl:call-template name="data"><xsl:with-param name="v" select="$fa/fa:P_1"/></xsl:call-template></xsl:with-param>
      </xsl:call-template>
      <xsl:call-template name="wiersz">
        <xsl:with-param name="label">Place of issue</xsl:with-param>
        <xsl:with-param name="value" select="$fa/fa:P_1M"/>
      </xsl:call-template>
      <xsl:call-template name="wiersz">
        <xsl:with-param name="label">Date of supply</xsl:with-param>
        <xsl:with-param name="value"><xsl:call-template name="data"><xsl:with-param name="v" select="$fa/fa:P_6"/></xsl:call-template></xsl:with-param>
      </xsl:call-template>
      <xsl:if test="$fa/fa:OkresFa">
        <xsl:call-template name="wiersz">
          <xsl:with-param name="label">Period</xsl:with-param>
          <xsl:with-param name="value">
            <xsl:call-template name="data"><xsl:with-param name="v" select="$fa/fa:OkresFa/fa:P_6_Od"/></xsl:call-template>
            <xsl:text> – </xsl:text>
            <xsl:call-template name="data"><xsl:with-param name="v" select="$fa/fa:OkresFa/fa:P_6_Do"/></xsl:call-template>
          </xsl:with-param>
        </xsl:call-template>
      </xsl:if>
      <xsl:call-template name="wiersz">
        <xsl:with-param name="label">Currency</xsl:with-param>
        <xsl:with-param name="value" select="$waluta"/>
      </xsl:call-template>
      <xsl:call-template name="wiersz">
        <xsl:with-param name="label">KSeF number</xsl:with-param>
        <xsl:with-param name="value" select="$ksefNumber"/>
      </xsl:call-template>
      <xsl:call-template name="wiersz">
        <xsl:with-param name="label">Submitted to KSeF</xsl:with-param>
        <xsl:with-param name="value" select="$ksefSubmissionDate"/>
      </xsl:call-template>
    </table>

    <xsl:if test="$proforma = '1'"><div class="note">A proforma is not a VAT invoice and gives no right to deduct tax.</div></xsl:if>
    <xsl:if test="$documentWarning != ''"><div class="warning">Note: <xsl:value-of select="$documentWarning"/></div></xsl:if>

    <!-- parties -->
    <table style="margin-top: 8pt;">
      <tr>
        <xsl:apply-templates select="fa:Podmiot1" mode="podmiot"><xsl:with-param name="tytul">Seller</xsl:with-param></xsl:apply-templates>
        <xsl:apply-templates select="fa:Podmiot2" mode="podmiot"><xsl:with-param name="tytul">Buyer</xsl:with-param></xsl:apply-templates>
      </tr>
    </table>
    <xsl:if test="fa:Podmiot3 or fa:PodmiotUpowazniony">
      <table style="margin-top: 4pt;">
        <xsl:for-each select="fa:Podmiot3|fa:PodmiotUpowazniony">
          <tr>
            <xsl:apply-templates select="." mode="podmiot">
              <xsl:with-param name="tytul">
                <xsl:choose>
                  <xsl:when test="self::fa:PodmiotUpowazniony">Authorised entity</xsl:when>
                  <xsl:otherwise>Third party</xsl:otherwise>
                </xsl:choose>
              </xsl:with-param>
            </xsl:apply-templates>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>

    <!-- correction details -->
    <h2>Correction details</h2>
    <table class="info">
      <xsl:call-template name="wiersz">
        <xsl:with-param name="label">Reason for correction</xsl:with-param>
        <xsl:with-param name="value" select="$fa/fa:PrzyczynaKorekty"/>
      </xsl:call-template>
      <xsl:if test="$fa/fa:TypKorekty">
        <tr><th class="l">Correction type</th><td>
          <xsl:choose>
            <xsl:when test="$fa/fa:TypKorekty = 1">1 - as of the original invoice</xsl:when>
            <xsl:when test="$fa/fa:TypKorekty = 2">2 - as of the correction</xsl:when>
            <xsl:when test="$fa/fa:TypKorekty = 3">3 - another date</xsl:when>
            <xsl:otherwise><xsl:value-of select="$fa/fa:TypKorekty"/></xsl:otherwise>
          </xsl:choose>
        </td></tr>
      </xsl:if>
      <xsl:call-template name="wiersz">
        <xsl:with-param name="label">Period of corrected invoice</xsl:with-param>
        <xsl:with-param name="value" select="$fa/fa:OkresFaKorygowanej"/>
      </xsl:call-template>
      <xsl:for-each select="$fa/fa:DaneFaKorygowanej">
        <tr><th class="l">Corrected invoice</th><td><xsl:value-of select="fa:NrFaKorygowanej"/></td></tr>
        <tr><th class="l">Issue date of corrected invoice</th><td><xsl:call-template name="data"><xsl:with-param name="v" select="fa:DataWystFaKorygowanej"/></xsl:call-template></td></tr>
        <xsl:if test="fa:NrKSeFFaKorygowanej">
          <tr><th class="l">KSeF number of corrected invoice</th><td class="ksef"><xsl:value-of select="fa:NrKSeFFaKorygowanej"/></td></tr>
        </xsl:if>
      </xsl:for-each>
      <xsl:if test="$correctionBefore != ''">
        <tr><th class="l">Amount before correction</th><td><xsl:call-template name="kwota"><xsl:with-param name="v" select="$correctionBefore"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="$waluta"/></td></tr>
      </xsl:if>
      <xsl:if test="$correctionAfter != ''">
        <tr><th class="l">Amount after correction</th><td><xsl:call-template name="kwota"><xsl:with-param name="v" select="$correctionAfter"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="$waluta"/></td></tr>
      </xsl:if>
    </table>
    <xsl:if test="$correctionWarning != ''"><div class="warning">Note: <xsl:value-of select="$correctionWarning"/></div></xsl:if>
    <xsl:if test="$fa/fa:Podmiot1K or $fa/fa:Podmiot2K">
      <table style="margin-top: 4pt;">
        <tr>
          <xsl:apply-templates select="$fa/fa:Podmiot1K" mode="podmiot"><xsl:with-param name="tytul">Seller data on the corrected invoice</xsl:with-param></xsl:apply-templates>
          <xsl:apply-templates select="$fa/fa:Podmiot2K" mode="podmiot"><xsl:with-param name="tytul">Buyer data on the corrected invoice</xsl:with-param></xsl:apply-templates>
        </tr>
      </table>
    </xsl:if>

    <!-- lines -->
    <xsl:if test="$fa/fa:FaWiersz">
      <h2>Invoice lines</h2>
      <table class="grid">
        <tr>
          <th>No.</th><th>Goods or service</th><th>Quantity</th><th>Unit</th>
          <th>Unit net price</th><th>Unit gross price</th><th>Discount</th>
          <th>VAT rate</th><th>Net amount</th><th>VAT amount</th><th>Gross amount</th>
        </tr>
        <xsl:for-each select="$fa/fa:FaWiersz">
          <tr>
            <xsl:if test="fa:StanPrzed = 1"><xsl:attribute name="class">przed</xsl:attribute></xsl:if>
            <td class="num"><xsl:value-of select="fa:NrWierszaFa"/></td>
            <td>
              <xsl:value-of select="fa:P_7"/>
              <xsl:if test="fa:Indeks"><div class="small"><xsl:value-of select="fa:Indeks"/></div></xsl:if>
              <xsl:if test="fa:StanPrzed = 1"><div class="small">(before correction)</div></xsl:if>
            </td>
            <td class="num"><xsl:call-template name="ilosc"><xsl:with-param name="v" select="fa:P_8B"/></xsl:call-template></td>
            <td><xsl:value-of select="fa:P_8A"/></td>
            <td class="num"><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:P_9A"/></xsl:call-template></td>
            <td class="num"><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:P_9B"/></xsl:call-template></td>
            <td class="num"><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:P_10"/></xsl:call-template></td>
            <td class="num">
              <xsl:choose>
                <xsl:when test="string(number(fa:P_12)) != 'NaN'"><xsl:value-of select="concat(fa:P_12, '%')"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="fa:P_12"/></xsl:otherwise>
              </xsl:choose>
              <xsl:if test="fa:P_12_XII"><xsl:value-of select="concat(fa:P_12_XII, '%')"/></xsl:if>
            </td>
            <td class="num"><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:P_11"/></xsl:call-template></td>
            <td class="num"><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:P_11Vat"/></xsl:call-template></td>
            <td class="num"><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:P_11A"/></xsl:call-template></td>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>

    <!-- sums by rate -->
    <h2>Summary by rate</h2>
    <table class="grid">
      <tr><th>VAT rate</th><th>Taxable amount</th><th>Tax</th><xsl:if test="$fa/fa:P_14_1W|$fa/fa:P_14_2W|$fa/fa:P_14_3W|$fa/fa:P_14_4W"><th>Tax in PLN</th></xsl:if></tr>
      <xsl:call-template name="stawka"><xsl:with-param name="label">23% (22%)</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_1"/><xsl:with-param name="p14" select="$fa/fa:P_14_1"/><xsl:with-param name="p14w" select="$fa/fa:P_14_1W"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">8% (7%)</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_2"/><xsl:with-param name="p14" select="$fa/fa:P_14_2"/><xsl:with-param name="p14w" select="$fa/fa:P_14_2W"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">5%</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_3"/><xsl:with-param name="p14" select="$fa/fa:P_14_3"/><xsl:with-param name="p14w" select="$fa/fa:P_14_3W"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">Taxi flat rate</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_4"/><xsl:with-param name="p14" select="$fa/fa:P_14_4"/><xsl:with-param name="p14w" select="$fa/fa:P_14_4W"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">OSS procedure</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_5"/><xsl:with-param name="p14" select="$fa/fa:P_14_5"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">0% (domestic)</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_6_1"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">0% (intra-EU supply)</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_6_2"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">0% (export)</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_6_3"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">Exempt</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_7"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">Not taxable in Poland</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_8"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">Services under art. 100(1)(4)</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_9"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">Reverse charge</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_10"/></xsl:call-template>
      <xsl:call-template name="stawka"><xsl:with-param name="label">Margin scheme</xsl:with-param><xsl:with-param name="p13" select="$fa/fa:P_13_11"/></xsl:call-template>
    </table>
    <div class="total">
      Correction amount: <xsl:call-template name="kwota"><xsl:with-param name="v" select="$fa/fa:P_15"/></xsl:call-template>
      <xsl:text> </xsl:text><xsl:value-of select="$waluta"/>
    </div>
    <xsl:if test="$fa/fa:KursWalutyZ">
      <div class="small" style="text-align: right;">Exchange rate: <xsl:value-of select="$fa/fa:KursWalutyZ"/></div>
    </xsl:if>

    <xsl:if test="$fa/fa:ZaliczkaCzesciowa|$fa/fa:FakturaZaliczkowa">
      <h2>Advance invoices</h2>
      <table class="info">
        <xsl:for-each select="$fa/fa:ZaliczkaCzesciowa">
          <tr><th class="l"><xsl:call-template name="data"><xsl:with-param name="v" select="fa:P_6Z"/></xsl:call-template></th>
              <td><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:P_15Z"/></xsl:call-template></td></tr>
        </xsl:for-each>
        <xsl:for-each select="$fa/fa:FakturaZaliczkowa">
          <tr><th class="l">Number</th><td><xsl:value-of select="fa:NrKSeFFaZaliczkowej|fa:NrFaZaliczkowej"/></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>

    <!-- annotations -->
    <xsl:variable name="adn" select="$fa/fa:Adnotacje"/>
    <xsl:if test="$adn/fa:P_16 = 1 or $adn/fa:P_17 = 1 or $adn/fa:P_18 = 1 or $adn/fa:P_18A = 1 or $adn/fa:Zwolnienie/fa:P_19 = 1 or $adn/fa:NoweSrodkiTransportu/fa:P_22 = 1 or $adn/fa:P_23 = 1 or $adn/fa:PMarzy/fa:P_PMarzy = 1">
      <h2>Annotations</h2>
      <ul>
        <xsl:if test="$adn/fa:P_16 = 1"><li>Cash accounting</li></xsl:if>
        <xsl:if test="$adn/fa:P_17 = 1"><li>Self-billing</li></xsl:if>
        <xsl:if test="$adn/fa:P_18 = 1"><li>Reverse charge</li></xsl:if>
        <xsl:if test="$adn/fa:P_18A = 1"><li>Split payment</li></xsl:if>
        <xsl:if test="$adn/fa:Zwolnienie/fa:P_19 = 1">
          <li>Tax exemption<xsl:for-each select="$adn/fa:Zwolnienie/fa:P_19A|$adn/fa:Zwolnienie/fa:P_19B|$adn/fa:Zwolnienie/fa:P_19C">: <xsl:value-of select="."/></xsl:for-each></li>
        </xsl:if>
        <xsl:if test="$adn/fa:NoweSrodkiTransportu/fa:P_22 = 1"><li>Intra-EU supply of new means of transport</li></xsl:if>
        <xsl:if test="$adn/fa:P_23 = 1"><li>Simplified triangular procedure</li></xsl:if>
        <xsl:if test="$adn/fa:PMarzy/fa:P_PMarzy = 1"><li>Margin scheme</li></xsl:if>
      </ul>
    </xsl:if>

    <!-- additional descriptions -->
    <xsl:if test="$fa/fa:DodatkowyOpis">
      <h2>Additional information</h2>
      <table class="info">
        <xsl:for-each select="$fa/fa:DodatkowyOpis">
          <tr><th class="l"><xsl:value-of select="fa:Klucz"/><xsl:if test="fa:NrWiersza"> (<xsl:value-of select="fa:NrWiersza"/>)</xsl:if></th><td><xsl:value-of select="fa:Wartosc"/></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>

    <!-- settlement -->
    <xsl:if test="$fa/fa:Rozliczenie">
      <table class="info">
        <xsl:for-each select="$fa/fa:Rozliczenie/fa:Obciazenia">
          <tr><th class="l">Charges: <xsl:value-of select="fa:Powod"/></th><td><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:Kwota"/></xsl:call-template></td></tr>
        </xsl:for-each>
        <xsl:for-each select="$fa/fa:Rozliczenie/fa:Odliczenia">
          <tr><th class="l">Deductions: <xsl:value-of select="fa:Powod"/></th><td><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:Kwota"/></xsl:call-template></td></tr>
        </xsl:for-each>
        <xsl:if test="$fa/fa:Rozliczenie/fa:DoZaplaty">
          <tr><th class="l">Amount due</th><td><xsl:call-template name="kwota"><xsl:with-param name="v" select="$fa/fa:Rozliczenie/fa:DoZaplaty"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="$waluta"/></td></tr>
        </xsl:if>
        <xsl:if test="$fa/fa:Rozliczenie/fa:DoRozliczenia">
          <tr><th class="l">To settle</th><td><xsl:call-template name="kwota"><xsl:with-param name="v" select="$fa/fa:Rozliczenie/fa:DoRozliczenia"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="$waluta"/></td></tr>
        </xsl:if>
      </table>
    </xsl:if>

    <!-- payment -->
    <xsl:apply-templates select="$fa/fa:Platnosc"/>

    <!-- terms of transaction -->
    <xsl:if test="$fa/fa:WarunkiTransakcji/fa:Umowy|$fa/fa:WarunkiTransakcji/fa:Zamowienia">
      <h2>Terms of transaction</h2>
      <table class="info">
        <xsl:for-each select="$fa/fa:WarunkiTransakcji/fa:Umowy">
          <tr><th class="l">Contract</th><td><xsl:value-of select="fa:NrUmowy"/><xsl:if test="fa:DataUmowy"> (<xsl:call-template name="data"><xsl:with-param name="v" select="fa:DataUmowy"/></xsl:call-template>)</xsl:if></td></tr>
        </xsl:for-each>
        <xsl:for-each select="$fa/fa:WarunkiTransakcji/fa:Zamowienia">
          <tr><th class="l">Order</th><td><xsl:value-of select="fa:NrZamowienia"/><xsl:if test="fa:DataZamowienia"> (<xsl:call-template name="data"><xsl:with-param name="v" select="fa:DataZamowienia"/></xsl:call-template>)</xsl:if></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>

    <!-- footer and registers -->
    <xsl:if test="fa:Stopka">
      <h2>Footer</h2>
      <xsl:for-each select="fa:Stopka/fa:Informacje/fa:StopkaFaktury"><div><xsl:value-of select="."/></div></xsl:for-each>
      <xsl:for-each select="fa:Stopka/fa:Rejestry">
        <div class="small">
          <xsl:if test="fa:PelnaNazwa"><xsl:value-of select="fa:PelnaNazwa"/> </xsl:if>
          <xsl:if test="fa:KRS">KRS: <xsl:value-of select="fa:KRS"/> </xsl:if>
          <xsl:if test="fa:REGON">REGON: <xsl:value-of select="fa:REGON"/> </xsl:if>
          <xsl:if test="fa:BDO">BDO: <xsl:value-of select="fa:BDO"/></xsl:if>
        </div>
      </xsl:for-each>
    </xsl:if>

    <!-- verification QR codes -->
    <xsl:if test="$qrCodeBase64 != '' or $qrCode2Base64 != ''">
      <h2>Verification code</h2>
      <table>
        <tr>
          <xsl:if test="$qrCodeBase64 != ''">
            <td style="text-align: center; width: 50%;">
              <img class="qr" src="{$qrCodeBase64}" alt="QR"/>
              <div class="small ksef"><xsl:choose><xsl:when test="$ksefNumber != ''"><xsl:value-of select="$ksefNumber"/></xsl:when><xsl:otherwise>OFFLINE</xsl:otherwise></xsl:choose></div>
            </td>
          </xsl:if>
          <xsl:if test="$qrCode2Base64 != ''">
            <td style="text-align: center; width: 50%;">
              <img class="qr" src="{$qrCode2Base64}" alt="QR"/>
              <div class="small">CERTIFICATE</div>
            </td>
          </xsl:if>
        </tr>
      </table>
    </xsl:if>

    <div class="footer">
      Generated: <xsl:value-of select="substring(fa:Naglowek/fa:DataWytworzeniaFa, 1, 19)"/>
      <xsl:if test="fa:Naglowek/fa:SystemInfo"> · <xsl:value-of select="fa:Naglowek/fa:SystemInfo"/></xsl:if>
      · <xsl:value-of select="fa:Naglowek/fa:KodFormularza/@kodSystemowy"/>
    </div>
  </xsl:template>

  <xsl:template name="stawka">
    <xsl:param name="label"/>
    <xsl:param name="p13"/>
    <xsl:param name="p14"/>
    <xsl:param name="p14w"/>
    <xsl:if test="$p13 or $p14">
      <tr>
        <td><xsl:value-of select="$label"/></td>
        <td class="num"><xsl:call-template name="kwota"><xsl:with-param name="v" select="$p13"/></xsl:call-template></td>
        <td class="num"><xsl:call-template name="kwota"><xsl:with-param name="v" select="$p14"/></xsl:call-template></td>
        <xsl:if test="$fa/fa:P_14_1W|$fa/fa:P_14_2W|$fa/fa:P_14_3W|$fa/fa:P_14_4W">
          <td class="num"><xsl:call-template name="kwota"><xsl:with-param name="v" select="$p14w"/></xsl:call-template></td>
        </xsl:if>
      </tr>
    </xsl:if>
  </xsl:template>

  <xsl:template match="fa:Platnosc">
    <h2>Payment</h2>
    <table class="info">
      <xsl:if test="fa:Zaplacono = 1">
        <tr><th class="l">Paid</th><td>yes<xsl:if test="fa:DataZaplaty">, <xsl:call-template name="data"><xsl:with-param name="v" select="fa:DataZaplaty"/></xsl:call-template></xsl:if></td></tr>
      </xsl:if>
      <xsl:for-each select="fa:ZaplataCzesciowa">
        <tr><th class="l">Partial payment</th><td><xsl:call-template name="kwota"><xsl:with-param name="v" select="fa:KwotaZaplatyCzesciowej"/></xsl:call-template>
          <xsl:text> </xsl:text><xsl:value-of select="$waluta"/>, <xsl:call-template name="data"><xsl:with-param name="v" select="fa:DataZaplatyCzesciowej"/></xsl:call-template></td></tr>
      </xsl:for-each>
      <xsl:for-each select="fa:TerminPlatnosci">
        <tr><th class="l">Due date</th><td>
          <xsl:call-template name="data"><xsl:with-param name="v" select="fa:Termin"/></xsl:call-template>
          <xsl:if test="fa:TerminOpis"><xsl:value-of select="concat(' ', fa:TerminOpis/fa:Ilosc, ' ', fa:TerminOpis/fa:Jednostka, ' ', fa:TerminOpis/fa:ZdarzeniePoczatkowe)"/></xsl:if>
        </td></tr>
      </xsl:for-each>
      <xsl:if test="fa:FormaPlatnosci or fa:OpisPlatnosci">
        <tr><th class="l">Payment method</th><td>
          <xsl:choose>
            <xsl:when test="fa:FormaPlatnosci = 1">Cash</xsl:when>
            <xsl:when test="fa:FormaPlatnosci = 2">Card</xsl:when>
            <xsl:when test="fa:FormaPlatnosci = 3">Voucher</xsl:when>
            <xsl:when test="fa:FormaPlatnosci = 4">Cheque</xsl:when>
            <xsl:when test="fa:FormaPlatnosci = 5">Credit</xsl:when>
            <xsl:when test="fa:FormaPlatnosci = 6">Bank transfer</xsl:when>
            <xsl:when test="fa:FormaPlatnosci = 7">Mobile payment</xsl:when>
            <xsl:otherwise><xsl:value-of select="fa:OpisPlatnosci"/></xsl:otherwise>
          </xsl:choose>
        </td></tr>
      </xsl:if>
      <xsl:for-each select="fa:RachunekBankowy">
        <tr><th class="l">Bank account</th><td><xsl:value-of select="fa:NrRB"/>
          <xsl:if test="fa:NazwaBanku|fa:SWIFT"><div class="small"><xsl:if test="fa:NazwaBanku">Bank: <xsl:value-of select="fa:NazwaBanku"/> </xsl:if><xsl:if test="fa:SWIFT">SWIFT: <xsl:value-of select="fa:SWIFT"/></xsl:if></div></xsl:if>
          <xsl:if test="fa:OpisRachunku"><div class="small"><xsl:value-of select="fa:OpisRachunku"/></div></xsl:if>
        </td></tr>
      </xsl:for-each>
      <xsl:for-each select="fa:RachunekBankowyFaktora">
        <tr><th class="l">Factor account</th><td><xsl:value-of select="fa:NrRB"/>
          <xsl:if test="fa:NazwaBanku"><div class="small">Bank: <xsl:value-of select="fa:NazwaBanku"/></div></xsl:if>
        </td></tr>
      </xsl:for-each>
      <xsl:if test="fa:Skonto">
        <tr><th class="l">Cash discount</th><td><xsl:value-of select="concat(fa:Skonto/fa:WarunkiSkonta, ' – ', fa:Skonto/fa:WysokoscSkonta)"/></td></tr>
      </xsl:if>
      <xsl:if test="fa:LinkDoPlatnosci">
        <tr><th class="l">Payment link</th><td><xsl:value-of select="fa:LinkDoPlatnosci"/></td></tr>
      </xsl:if>
    </table>
  </xsl:template>

</xsl:stylesheet>
