package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.io.Serializable;

/**
 * A tariff option a contract can take.
 */
public class TariffOption implements Serializable {
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
