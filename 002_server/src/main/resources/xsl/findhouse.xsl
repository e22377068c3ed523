<?xml version="1.0" encoding="UTF-8"?>
<!-- The public page of pub.CheckHouse: a street, house and fraction form and whether the house is connected. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/data">
        <html>
            <head><title>Проверка дома</title></head>
            <body>
                <form method="get" action="executer">
                    <input type="hidden" name="module" value="admin"/>
                    <input type="hidden" name="action" value="pub.CheckHouse"/>
                    <select name="street">
                        <xsl:for-each select="street_list/item">
                            <option value="{@id}">
                                <xsl:if test="@id = /data/house/@street"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                                <xsl:value-of select="@title"/>
                            </option>
                        </xsl:for-each>
                    </select>
                    <input type="text" name="house" value="{house/@house}"/>
                    <input type="text" name="frac" value="{house/@frac}"/>
                    <input type="submit" value="Проверить"/>
                </form>
                <xsl:if test="house">
                    <p id="result">
                        <xsl:choose>
                            <xsl:when test="house/@connect = 'ok'">Дом подключен</xsl:when>
                            <xsl:otherwise>Дом не подключен</xsl:otherwise>
                        </xsl:choose>
                    </p>
                </xsl:if>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
