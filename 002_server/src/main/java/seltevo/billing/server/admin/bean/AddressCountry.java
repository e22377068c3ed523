package seltevo.billing.server.admin.bean;

/**
 * A country of the address directory (table address_country).
 */
public class AddressCountry {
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
