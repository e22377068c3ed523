/*
 * Plain bean for one news row, which NewsManager writes with date as dt, body as txt and groups as
 * gr. An id that is not positive means the row is not stored yet and is inserted on update.
 */
package ru.seltevo.bgbilling.kernel.admin.news.common.bean;

import java.util.Date;

/**
 * A news item (table news): gr is the mask of the contract groups it is meant for.
 */
public class News {
    private int id;
    /**
     * A long bit mask of contract groups, written unchanged to column gr.
     */
    private long groups;
    private Date date;
    private String title;
    private String body;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getGroups() {
        return groups;
    }

    public void setGroups(long groups) {
        this.groups = groups;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
