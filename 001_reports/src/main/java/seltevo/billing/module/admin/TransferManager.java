package seltevo.billing.module.admin;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

/**
 * The one login of the client: every panel's calls go through it.
 */
public class TransferManager
{
    /**
     * Null until setServer: a request before it throws NullPointerException.
     */
    private static TransferData transfer;

    public static void setServer(String url, String user, String pswd)
    {
        transfer = new TransferData(url, user, pswd);
    }

    public static TransferData.HTTPDataSource getDataSource(Request request)
    {
        return transfer.send(request);
    }

    /**
     * The XML reply, or a reply {@code <data status="error">} holding why there is none.
     */
    public static Document getDocument(Request request)
    {
        TransferData.HTTPDataSource source = getDataSource(request);
        // A null error text means the reply came through.
        String error = source.getErrorText();
        if (error == null)
        {
            try
            {
                return XMLUtils.parseDocument(source.getInputStream());
            }
            catch (Exception e)
            {
                // The parser's message becomes the text of the reply made below.
                error = e.getMessage();
            }
        }
        // Callers only check status: checkStatus shows this text as an error.
        Document doc = XMLUtils.newDocument();
        Element data = doc.createElement("data");
        data.setAttribute("status", "error");
        data.setTextContent(error);
        doc.appendChild(data);
        return doc;
    }
}
