/*
 * Holds view ids as static int constants in package app.talnora.core. Each constant equals the
 * field of the same name in talnora.R.id, and the class has no state or behaviour of its own.
 */
package app.talnora.core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class IdRes {
    /**
     * The private constructor keeps the class from being instantiated, so it only serves as a
     * holder of these constants.
     */
    private IdRes() {}

    public static final int actualizationCard = talnora.R.id.actualizationCard;
    public static final int attachmentsList = talnora.R.id.attachmentsList;
    public static final int repairNotesInput = talnora.R.id.repairNotesInput;
    public static final int laborCard = talnora.R.id.laborCard;
    public static final int laborCostInput = talnora.R.id.laborCostInput;
    public static final int laborLayout = talnora.R.id.laborLayout;
    public static final int repairNotesLayout = talnora.R.id.repairNotesLayout;
    public static final int partsCostInput = talnora.R.id.partsCostInput;
    public static final int partsLayout = talnora.R.id.partsLayout;
    public static final int photoView = talnora.R.id.photoView;
    public static final int rootLayout = talnora.R.id.rootLayout;
    public static final int saveButton = talnora.R.id.saveButton;
    public static final int totalCostInput = talnora.R.id.totalCostInput;
    public static final int totalLayout = talnora.R.id.totalLayout;
}
