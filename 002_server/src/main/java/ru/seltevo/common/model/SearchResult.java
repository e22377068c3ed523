/*
 * Carries a search's page and period, which stay null until set, together with the found items in
 * a list that is created once and returned live for callers to fill.
 */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A search's page and period, and the items it found.
 */
public class SearchResult<T> {
    private Page page;
    private Period period;
    private final List<T> list = new ArrayList<T>();

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public List<T> getList() {
        return list;
    }
}
