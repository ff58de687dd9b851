/*
 * Keeps checkout state in static fields, so every screen of the process reads and writes the same
 * values: feature switches that start off, a JSON object of add-on settings, the address form's
 * requirement table and the order in progress.
 */
package app.config;

import org.json.JSONObject;

/** Checkout switches of the store and the order being checked out. */
public class CheckoutSession {
    public static boolean common_reservation_enable = false;
    public static boolean liveVideoRealTimeViewerCountEnabled = false;
    public static boolean hide_outofstock_variants = false;
    public static boolean isWishlistEnabled = false;
    public static boolean autoApplyCouponEnabled = false;
    public static JSONObject addonConfigJson = new JSONObject();
    public static AddressPageConfig addressPageConfig = new AddressPageConfig();
    /**
     * Starts as an empty Order, so getCurrentOrder returns null only if null is passed to the
     * setter.
     */
    private static Order currentOrder = new Order();

    public static Order getCurrentOrder() {
        return currentOrder;
    }

    public static void setBlynkCurrentOrder(Order order) {
        currentOrder = order;
    }

    /** Which address fields the store requires ("required"), and the pin code length. */
    public static class AddressPageConfig {
        public String lastName = "";
        public String address1 = "required";
        public String address2 = "";
        public String city = "required";
        public String state = "";
        public String phoneNumber = "required";
        public String zipcode = "required";
        /**
         * The other fields hold "required" or an empty string; this one gives the expected postal
         * code length, 6 unless changed.
         */
        public int pincodeDigitCount = 6;
    }
}
