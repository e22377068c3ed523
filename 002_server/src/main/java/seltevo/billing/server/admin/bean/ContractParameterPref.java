/*
 * Holds the stored settings of one contract parameter as a mutable bean, with no checks on any
 * value. The type is a bare int code and sort places the parameter in a list; the four flags start
 * false, so a bean left unfilled reports every flag as off.
 */
package seltevo.billing.server.admin.bean;

/**
 * A contract parameter's settings (table contract_parameters_pref): its type (pt), title, place in the
 * list, script and access flags.
 */
public class ContractParameterPref {
    private int id;
    /**
     * A bare code with no range check here; its meanings are fixed by the code that reads it.
     */
    private int type;
    /**
     * Position in the list; equal values are not prevented here.
     */
    private int sort;
    private String title;
    private String script;
    private boolean history;
    private boolean write;
    private boolean read;
    private boolean alwaysVisible;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isAlwaysVisible() {
        return alwaysVisible;
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        this.alwaysVisible = alwaysVisible;
    }
}
