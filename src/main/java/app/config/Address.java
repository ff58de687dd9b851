/*
 * Holds one postal address with name parts, lines, city, province, zip and country; id and phone
 * are private behind get and set methods, while the other fields are read and written directly.
 */
package app.config;

public class Address {
    private String id;
    public String firstName;
    public String lastName;
    public String address1;
    public String address2;
    public String city;
    public String province;
    public String zip;
    public String country;
    private String phone;

    public String getAddressID() {
        return id;
    }

    public void setAddressID(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
