/*
 * Exposes one attribute resource ID as a public, non-final static int.
 */
package app.resources;

public final class AttrResourceIds {

    public static int resourceId = 2130968943;
}
