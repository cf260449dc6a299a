/*
 * Exposes one style resource ID as a public, non-final static int.
 */
package app.resources;

public final class StyleResourceIds {

    public static int resourceId = 2131952819;
}
