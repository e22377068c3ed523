package seltevo.billing.server.admin.bgsecure.bean;

import java.security.Principal;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserCallbackHandler;
import ru.seltevo.common.Utils;

/**
 * Модуль аутентификации и авторизации пользователя при входе в BGBilling,
 * по базе данных. Сравнивает хэш пароля с хранимым в БД.
 *
 * Сохраняет в subject пользователя ({@link UserPrincipal}).
 *
 * Для работы требуется подключение к базе из {@link UserCallbackHandler},
 * возвращается через {@link ConnectionCallback}.
 */
public class UserLoginModule implements LoginModule {
    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map<String, ?> sharedState;
    protected Map<String, ?> options;
    /**
     * Set by login() only after every check passes. commit() adds it to the subject.
     */
    protected UserPrincipal user;
    protected boolean loginOK;

    /**
     * Производит аутентификацию и авторизацию.
     *
     * @param loginContextName логин контекст
     * @param userName имя пользователя
     * @param userPswd пароль
     * @return subject
     * @throws LoginException
     */
    public static final Subject auth(String loginContextName, String userName, String userPswd) throws LoginException {
        // The slave pool connection is used only for the lookup. It is returned in finally whether
        // login succeeds or throws.
        Connection conSlave = Setup.getSetup().
                getDBSlaveConnectionFromPool();

        if (conSlave == null) {
            throw new LoginException("Не установлено соединение с базой данных! Проверьте настройки в data.properties. ");
        }

        try {
            // userPswd must not be null. The connection reaches the login module through
            // ConnectionCallback.
            CallbackHandler callbackHandler = new UserCallbackHandler(userName,
                    userPswd.toCharArray(), conSlave);

            LoginContext lc = new LoginContext(loginContextName, callbackHandler);
            lc.login();
            return lc.getSubject();
        } finally {
            ServerUtils.closeConnection(conSlave);
        }
    }

    /**
     * Возвращает сохраненный в subject {@link User}.
     * @param subject
     * @return
     */
    public static final User getUser(Subject subject) {
        // Returns the user of the first UserPrincipal found, or null when the subject holds none.
        Iterator<UserPrincipal> iterator = subject.getPrincipals(UserPrincipal.class).iterator();
        if (iterator.hasNext()) {
            UserPrincipal principal = iterator.next();
            return principal.getUser();
        }
        return null;
    }

    /**
     * Сохранение пользователя системы.
     */
    public class UserPrincipal implements Principal {
        private final User user;

        public UserPrincipal(User user) {
            this.user = user;
        }

        @Override
        public String getName() {
            return user.getLogin();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj instanceof UserPrincipal) {
                return ((UserPrincipal) obj).user.getId() == user.getId();
            } else {
                return false;
            }
        }

        public User getUser() {
            return user;
        }

        @Override
        public int hashCode() {
            return user.getId();
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * Используется для получения соединения с базой, переданного из {@link UserCallbackHandler}.
     */
    public class ConnectionCallback implements Callback {
        private Connection con;

        public Connection getConnection() {
            return con;
        }

        public void setConnection(Connection con) {
            this.con = con;
        }
    }

    /**
     * Аутентификация без проверки пароля.
     */
    public static class WithoutPassword extends UserLoginModule {
        @Override
        protected void login(User user, NameCallback name, PasswordCallback pswd) throws LoginException {
            if (user == null) {
                throw new AccountNotFoundException("Пользователь \"" +
                        name.getName() + "\" - не найден в БД");
            }

            if (user.getStatus() != 0) {
                throw new AccountLockedException("Пользователь \"" +
                        name.getName() + "\" - заблокирован");
            }
        }
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        loginOK = false;
        user = null;
    }

    /**
     * Производит аутентификацию пользователя.
     * Переопределено в {@link UserLoginModule.WithoutPassword} для аутентификации без проверки пароля.
     * @param user
     * @param name
     * @param pswd
     * @throws LoginException
     */
    protected void login(User user, NameCallback name, PasswordCallback pswd) throws LoginException {
        if (user == null) {
            throw new AccountNotFoundException("Пользователь \"" +
                    name.getName() + "\" - не найден в БД.");
        }

        if (user.getStatus() != 0) {
            throw new AccountLockedException("Пользователь \"" +
                    name.getName() + "\" - заблокирован.");
        }

        // A blank stored password always fails. Otherwise the stored value is compared, ignoring
        // case, with Utils.getDigest of the entered password.
        if (!Utils.isBlankString(user.getPassword()) &&
                (user.getPassword().equalsIgnoreCase(Utils.getDigest(new String(pswd.getPassword()), "UTF-8")))) {
        } else {
            throw new FailedLoginException("Неправильный пароль.");
        }
    }

    /**
     * Производит аутентификацию, и возвращает {@code true} при ее успехе.
     * @return {@code true} или throw Exception
     * @throws LoginException
     */
    @Override
    public boolean login() throws LoginException {
        // Reset first so a failed attempt cannot leave an earlier success for commit().
        loginOK = false;

        NameCallback name = new NameCallback("user");
        PasswordCallback pswd = new PasswordCallback("pswd", false);
        ConnectionCallback con = new ConnectionCallback();

        Callback[] callbacks = new Callback[3];
        callbacks[0] = con;
        callbacks[1] = name;
        callbacks[2] = pswd;

        // соединение закрывается в другом месте
        try {
            // One handle call fills the connection, name and password. That connection serves the
            // user lookup and is closed by auth, not here.
            callbackHandler.handle(callbacks);
            User user = new UserManager(con.getConnection()).getUserByLogin(name.getName());
            login(user, name, pswd);
            this.user = new UserPrincipal(user);
            this.loginOK = true;
            return true;
        } catch (LoginException e) {
            throw new LoginException(e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new LoginException(e.getLocalizedMessage());
        }
    }

    /**
     * Сохраняет пользователя в поле {@code user} subject.
     *
     * @return true/false
     * @throws LoginException
     */
    @Override
    public boolean commit() throws LoginException {
        // Adds the principal only after a successful login. Otherwise false is returned and the
        // subject stays unchanged.
        if (loginOK == false) {
            return false;
        }
        subject.getPrincipals().add(user);    //Добавляем в список доступных
        return true;
    }

    /**
     *
     * @return всегда {@code false}.
     * @throws LoginException
     */
    @Override
    public boolean abort() throws LoginException {
        return false;
    }

    /**
     *
     * @return всегда {@code false}.
     * @throws LoginException
     */
    @Override
    public boolean logout() throws LoginException {
        return false;
    }
}
