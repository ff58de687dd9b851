/*
 * Email and display name of a viewer; both are null until assigned.
 */
package app.config;

public class ViewerInfo {
    public String email;
    public String name;
}
