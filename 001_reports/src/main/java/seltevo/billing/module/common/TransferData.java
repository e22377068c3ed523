/*
 * Sends one Request to the server and brings back the whole reply in memory. send turns the
 * request's parameters, plus the stored user and password, into a UTF-8 form body, posts it to url
 * + "/executer" and wraps the reply's bytes, its Content-Type and any error in an HTTPDataSource.
 * A failure comes back as an error source, never as an exception.
 */
package seltevo.billing.module.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts a request to the server's executer as UTF-8 form fields, with the user and password of the login.
 */
public class TransferData
{
    /**
     * The raw reply of one call and its Content-Type; an error when the call failed.
     */
    public static class HTTPDataSource
    {
        private final byte[] data;
        private final String contentType;
        private final String errorText;

        public HTTPDataSource(byte[] data, String contentType, String errorText)
        {
            this.data = data;
            this.contentType = contentType;
            this.errorText = errorText;
        }

        public boolean isError()
        {
            return errorText != null;
        }

        public String getErrorText()
        {
            return errorText;
        }

        public String getContentType()
        {
            return contentType;
        }

        public InputStream getInputStream()
        {
            // Each call gives a new stream over the same bytes, so the reply can be read more than
            // once.
            return new ByteArrayInputStream(data);
        }
    }

    private final String url;
    private final String user;
    private final String pswd;

    public TransferData(String url, String user, String pswd)
    {
        this.url = url;
        this.user = user;
        this.pswd = pswd;
    }

    public HTTPDataSource send(Request request)
    {
        try
        {
            StringBuilder body = new StringBuilder();
            Map<String, String> params = request.getParameters();
            // getParameters builds a new map on each call, so adding these keys leaves the Request
            // unchanged; they replace any attribute named user or pswd.
            params.put("user", user);
            params.put("pswd", pswd);
            for (Map.Entry<String, String> e : params.entrySet())
            {
                // Parameters whose value is null, such as an unset module, are left out of the
                // body.
                if (e.getValue() != null)
                {
                    // Form encoding: "a b&c" becomes "a+b%26c".
                    body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection con = (HttpURLConnection)new URL(url + "/executer").openConnection();
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = con.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // A code of 400 or above is read from the error stream, which may be null when the
            // server sent no body.
            try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream())
            {
                if (in != null)
                {
                    in.transferTo(data);
                }
            }
            // Example: a 500 reply gives an error of "HTTP 500" followed by the server's reason
            // phrase, and its body is still kept.
            return new HTTPDataSource(data.toByteArray(), con.getContentType(),
                code < 400 ? null : "HTTP " + code + " " + con.getResponseMessage());
        }
        catch (Exception e)
        {
            // A bad URL or a failed connection gives empty data and no content type.
            return new HTTPDataSource(new byte[0], null, "Нет связи с сервером " + url + ": " + e);
        }
    }
}
