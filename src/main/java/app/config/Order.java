/*
 * Holds an order being checked out: its items, note attributes, total, shipping address and
 * checkout links.
 */
package app.config;

import java.util.ArrayList;
import java.util.UUID;
import org.json.JSONObject;

public class Order {
    public String orderID;
    public ArrayList<CartItem> reservedOrderedItems = new ArrayList<>();
    public JSONObject orderNoteAtrr = new JSONObject();
    public float totalPrice;
    public Address shippingAddress;
    public boolean storePickup;
    public String shopifyWebCheckoutURL;
    public String blynkShopifyCheckoutURL = "";
    public String blynkCheckoutID = "";

    public void generateBlynkRandomOrderID() {
        // Each call makes a new random version 4 UUID and replaces any earlier id.
        orderID = "blynk_" + UUID.randomUUID();
    }
}
