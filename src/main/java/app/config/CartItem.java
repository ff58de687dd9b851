/*
 * Holds one product variant line with its names, option texts, identifiers, prices, stock and
 * quantity; screens fill the public fields directly, and the two private fields are only written
 * through their setters.
 */
package app.config;

import org.json.JSONObject;

/** One cart or wishlist line: a product variant with its prices and quantity. */
public class CartItem {
    public String productID;
    public String name;
    public String vendor;
    public String handle;
    public String imageUrl;
    public String sku;
    public String barcode;
    public String optionString;
    public String optionTitle;
    public String optionName;
    public String prevOptionTitle;
    /**
     * Prices and availableQuantity are boxed, so they read null until set, while quantity is a
     * primitive int that starts at 0.
     */
    public Float sellingPrice;
    public Float retailPrice;
    public int quantity;
    public Integer availableQuantity;
    public String campaignId;
    public String reservedId;
    /**
     * transient keeps this field out of Java serialization and out of JSON mappers that honour the
     * modifier; it starts as an empty JSONObject rather than null.
     */
    public transient JSONObject customAttributes = new JSONObject();
    private String admin_graphql_api_id;
    private boolean isReservedProduct;

    public void setAdmin_graphql_api_id(String id) {
        admin_graphql_api_id = id;
    }

    public void setIsReservedProduct(boolean reserved) {
        isReservedProduct = reserved;
    }
}
