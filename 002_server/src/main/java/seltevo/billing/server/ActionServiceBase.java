package seltevo.billing.server;

import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * The server end of a client port (ClientContext.getPort): runs the public method of this action named by the
 * parameter "method" and sends what it returns, or the exception it throws, Java-serialized.
 */
public abstract class ActionServiceBase extends ActionBase {
    @Override
    public void doAction() throws Exception {
        Object result;
        try {
            result = getClass().getMethod(getParameter("method")).invoke(this);
        } catch (InvocationTargetException e) {
            result = e.getCause();
        }
        request.setAttribute("contentType", "binary");
        response.setContentType("application/x-java-serialized-object");
        try (ObjectOutputStream out = new ObjectOutputStream(getResponseOut())) {
            out.writeObject(result);
        }
    }
}
