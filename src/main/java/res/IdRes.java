/*
 * Collects view ids for code in the res package in a holder with no instances. Every field copies
 * a talnora.R.id field, and all but two keep that field's name unchanged.
 */
package res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class IdRes {
    /**
     * The private constructor leaves static access as the class's only use.
     */
    private IdRes() {}

    /**
     * actionAdd, actionDelete, actionSearch and actionShare share the action prefix with
     * core.ViewIds' actionMarkDone and actionSave, but live in a separate class.
     */
    public static final int actionAdd = talnora.R.id.actionAdd;
    public static final int actionDelete = talnora.R.id.actionDelete;
    public static final int actionSearch = talnora.R.id.actionSearch;
    public static final int actionShare = talnora.R.id.actionShare;
    public static final int addWidgetButton = talnora.R.id.addWidgetButton;
    public static final int appBar = talnora.R.id.appBar;
    public static final int categoryText = talnora.R.id.categoryText;
    public static final int closeButton = talnora.R.id.closeButton;
    public static final int dateText = talnora.R.id.dateText;
    public static final int fab = talnora.R.id.fab;
    /**
     * fragmentContainer and adContainer are the only renamed fields: they read the snake_case R
     * fields fragment_container and ad_container.
     */
    public static final int fragmentContainer = talnora.R.id.fragment_container;
    public static final int imageToolbar = talnora.R.id.imageToolbar;
    public static final int intervalLayout = talnora.R.id.intervalLayout;
    public static final int itemLayout = talnora.R.id.itemLayout;
    /**
     * Same R field as core.IdRes.ad_container, so both classes hold the same id for it.
     */
    public static final int adContainer = talnora.R.id.ad_container;
    public static final int mileageText = talnora.R.id.mileageText;
    public static final int paddedContainer = talnora.R.id.paddedContainer;
    public static final int percentText = talnora.R.id.percentText;
    public static final int progressIndicator = talnora.R.id.progressIndicator;
    public static final int reminderImage = talnora.R.id.reminderImage;
    public static final int selectedImage = talnora.R.id.selectedImage;
    public static final int selectedMark = talnora.R.id.selectedMark;
    public static final int toolbar = talnora.R.id.toolbar;
    public static final int typeIcon = talnora.R.id.typeIcon;
    public static final int typeName = talnora.R.id.typeName;
    public static final int viewPager = talnora.R.id.viewPager;
}
