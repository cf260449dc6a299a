package model;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int fragment_list = talnora.R.layout.fragment_list;
}
