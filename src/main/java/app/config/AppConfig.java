package app.config;

import android.graphics.Typeface;

/** Store settings the screens read. API_BASE_URL points at the app's backend and the store API. */
public class AppConfig {
    public static String APP_ID = "shopwhitetree";
    public static String APP_NAME = "White Tree";
    public static String ACCENT_COLOR = "#1B5E20";
    public static String BUY_BUTTON_COLOR = "#1B5E20";
    public static String TOOLBAR_COLOR = "#FFFFFF";
    public static String TOOLBAR_CONTENT_COLOR = "#212121";
    public static Typeface TYPEFACE_DEFAULT = Typeface.DEFAULT;
    public static int MAX_CART_QUANTITY = 10;
    public static boolean SHOULD_USE_STORE_ADDRESS = false;
    public static String API_BASE_URL = "http://127.0.0.1:8089/";
}
