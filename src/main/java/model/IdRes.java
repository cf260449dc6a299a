package model;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class IdRes {
    private IdRes() {}

    public static final int empty_text = talnora.R.id.empty_text;
    public static final int recycler_view = talnora.R.id.recycler_view;
}
