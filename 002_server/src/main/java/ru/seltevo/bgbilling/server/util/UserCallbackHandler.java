/*
 * Acts as a JAAS callback handler: a login module asks for the user name, the password and a
 * database connection through callbacks, and this handler answers each from the values given to
 * its constructor. Any other callback type raises UnsupportedCallbackException.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;

/**
 * Hands the login modules the user's name, password and the database connection.
 */
public class UserCallbackHandler implements CallbackHandler {
    private final String name;
    private final char[] password;
    /**
     * The caller owns this connection; the handler only passes it on and never closes it.
     */
    private final Connection con;

    public UserCallbackHandler(String name, char[] password, Connection con) {
        this.name = name;
        this.password = password;
        this.con = con;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are answered in array order, so those before an unsupported one are already
        // filled when the exception is thrown.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else if (callback instanceof UserLoginModule.ConnectionCallback) {
                ((UserLoginModule.ConnectionCallback) callback).setConnection(con);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
