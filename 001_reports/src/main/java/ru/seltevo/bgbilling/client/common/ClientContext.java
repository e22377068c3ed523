package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

/**
 * The module a panel works for, its errors and its ports: a port is a service interface whose calls go to
 * the server's action named after it.
 */
public class ClientContext
{
    private final int mid;

    public ClientContext(String module, int mid, int id, String title)
    {
        this.mid = mid;
    }

    public int getModuleId()
    {
        return mid;
    }

    /**
     * A port bound to the module id of this context.
     */
    public <T> T getPort(Class<T> type)
    {
        return getPort(type, mid);
    }

    /**
     * A method m() of interface a.b.common[.x].S calls action S of module a.b with parameter method=m; the
     * server sends the serialized result or the exception thrown, or its XML reply when it fails before (its text
     * is thrown).
     */
    public <T> T getPort(final Class<T> type, final int moduleId)
    {
        InvocationHandler handler = new InvocationHandler()
        {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                // Object methods such as toString, equals and hashCode run on the handler itself
                // and never reach the server.
                if (method.getDeclaringClass() == Object.class)
                {
                    return method.invoke(this, args);
                }
                String name = type.getName();
                Request request = new Request();
                // The module is the type's name before ".common.". For example,
                // ru.seltevo.bgbilling.plugins.cashcheck.common.CashcheckService gives module
                // ru.seltevo.bgbilling.plugins.cashcheck and action CashcheckService. A type
                // without ".common." in its name makes substring throw.
                request.setModule(name.substring(0, name.indexOf(".common.")));
                request.setAction(type.getSimpleName());
                request.setModuleId(moduleId);
                // Only the method's name goes into the request.
                request.setAttribute("method", method.getName());
                TransferData.HTTPDataSource source = TransferManager.getDataSource(request);
                // String.valueOf turns a missing content type into "null" instead of throwing. An
                // XML reply means the server failed before running the method.
                if (String.valueOf(source.getContentType()).startsWith("text/xml"))
                {
                    throw new BGException(XMLUtils.parseDocument(source.getInputStream()).getDocumentElement().getTextContent());
                }
                Object result;
                try (ObjectInputStream in = new ObjectInputStream(source.getInputStream()))
                {
                    result = in.readObject();
                }
                catch (Exception e)
                {
                    // The stream could not be read as an object. The source's error text is used
                    // when there is one, otherwise a message naming the method.
                    throw new BGException(source.isError() ? source.getErrorText() : "Нет ответа сервера: " + name + "." + method.getName(), e);
                }
                // A BGException from the server is rethrown as it is; any other Throwable is
                // wrapped, keeping its message and cause.
                if (result instanceof BGException)
                {
                    throw (BGException)result;
                }
                if (result instanceof Throwable)
                {
                    throw new BGException(((Throwable)result).getMessage(), (Throwable)result);
                }
                return result;
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    public void processException(Throwable e)
    {
        e.printStackTrace();
        // The message falls back to toString when it is null. Before login the dialog has no
        // parent frame.
        JOptionPane.showMessageDialog(BGClient.getFrame(), e.getMessage() != null ? e.getMessage() : e.toString(),
            "Ошибка", JOptionPane.ERROR_MESSAGE);
    }
}
