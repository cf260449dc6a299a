package common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class ColorRes {
    private ColorRes() {}

    public static final int bar_stack_bottom = talnora.R.color.bar_stack_bottom;
    public static final int bar_stack_middle = talnora.R.color.bar_stack_middle;
    public static final int checkTint = talnora.R.color.checkTint;
}
