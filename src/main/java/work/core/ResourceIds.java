/*
 * Holds one public, non-final static int, statusIconRes, which any code may overwrite.
 */
package work.core;

public final class ResourceIds {
    public static int statusIconRes = 2131034119;
}
