/*
 * Mutable bean of one user row, filled by UserManager's shared row mapper.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * A user of the billing (table user); status 0 is active.
 */
public class User {
    private int id;
    private String login;
    private String name;
    /**
     * Holds the pswd column exactly as UserManager reads it, with no transformation there.
     */
    private String password;
    /**
     * Plain int as read from the status column.
     */
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
