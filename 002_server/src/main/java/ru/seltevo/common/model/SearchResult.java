package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a search found: the rows of the asked page and the page with the count of all rows.
 */
public class SearchResult<T> {
    private Page page;
    private final List<T> list = new ArrayList<T>();

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public List<T> getList() {
        return list;
    }
}
