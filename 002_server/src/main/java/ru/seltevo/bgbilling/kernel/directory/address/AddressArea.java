package ru.seltevo.bgbilling.kernel.directory.address;

/**
 * An area of a city (table address_area).
 */
public class AddressArea {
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
