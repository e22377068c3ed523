package ru.seltevo.bgbilling.kernel.directory.address;

/**
 * A quarter of a city (table address_quarter).
 */
public class AddressQuarter {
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
