package core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringIds {
    private StringIds() {}

    public static final int addReminderTitle = talnora.R.string.addReminderTitle;
    public static final int editReminderTitle = talnora.R.string.editReminderTitle;
    public static final int markAsDone = talnora.R.string.markAsDone;
    public static final int markAsDoneMessage = talnora.R.string.markAsDoneMessage;
    public static final int missingDueMessage = talnora.R.string.missingDueMessage;
    public static final int missingDueTitle = talnora.R.string.missingDueTitle;
}
