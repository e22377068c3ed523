package seltevo.billing.server;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * The server end of a client port (ClientContext.getPort): runs the public method declared by this action's own class
 * named by the parameter "method" and sends what it returns, or the exception it throws, Java-serialized.
 */
public abstract class ActionServiceBase extends ActionBase {
    @Override
    public void doAction() throws Exception {
        // Only public methods with no arguments are found. getMethod also finds inherited ones,
        // such as those of ActionBase, hence the check below.
        Method method = getClass().getMethod(getParameter("method"));
        if (method.getDeclaringClass() != getClass()) {
            throw new BGMessageException("Метод недоступен: " + method.getName());
        }
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            // An exception thrown by the method is sent back as the result, so the client receives
            // it as the returned object.
            result = e.getCause();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The result is serialized fully into memory first. If it is not Serializable, writeObject
        // fails before anything is written to the response, and the executer can still send its
        // error XML.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(result);
        }
        // Tells the executer not to write its XML after this binary body.
        request.setAttribute("contentType", "binary");
        response.setContentType("application/x-java-serialized-object");
        getResponseOut().write(bytes.toByteArray());
    }
}
