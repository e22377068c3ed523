<?xml version="1.0" encoding="UTF-8"?>
<!-- The page of a refused login (admin pub.AuthError). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/data">
        <html>
            <head><title>Ошибка входа</title></head>
            <body>
                <xsl:for-each select="error">
                    <p>Ошибка входа: <xsl:value-of select="@id"/></p>
                    <xsl:if test="@userName != ''"><p>Пользователь: <xsl:value-of select="@userName"/></p></xsl:if>
                    <xsl:if test="@lockTime"><p>Вход закрыт до <xsl:value-of select="@lockTime"/> (<xsl:value-of select="@lockSeconds"/> с)</p></xsl:if>
                </xsl:for-each>
                <p><a href="executer?module=admin&amp;action=pub.Login">Вход</a></p>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
