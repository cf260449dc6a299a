package res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class XmlRes {
    private XmlRes() {}

    public static final int preferences = talnora.R.xml.preferences;
}
