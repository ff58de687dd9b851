/*
 * Keeps the user in one static field.
 */
package app.config;

import java.util.ArrayList;

/** The signed-in user; null until someone signs in. */
public class UserSession {
    private static User currentUser;

    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * Replaces any previous user with a new one that has empty strings and no addresses; callers
     * reading the email before this runs get a null user.
     */
    public static void initCurrentUser() {
        currentUser = new User();
    }

    public static class User {
        public String id = "";
        public String email = "";
        public String name = "";
        public Address defaultAddress;
        public ArrayList<Address> addressList = new ArrayList<>();
    }
}
