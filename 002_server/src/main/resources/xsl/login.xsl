<?xml version="1.0" encoding="UTF-8"?>
<!-- The login page (admin pub.Login): a form that signs in to /executer. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/data">
        <html>
            <head><title>Вход</title></head>
            <body>
                <form method="post" action="executer">
                    <input type="hidden" name="module" value="admin"/>
                    <input type="hidden" name="action" value="UserList"/>
                    <p>Логин: <input type="text" name="user"/></p>
                    <p>Пароль: <input type="password" name="pswd"/></p>
                    <p><input type="submit" value="Войти"/></p>
                </form>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
