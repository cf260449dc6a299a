/*
 * Base form for the screens that add or edit a car record. It binds the shared fields
 * (description, category image, date, mileage with its unit suffix, price, document button and ad
 * slot), wires their listeners and keeps the record's state in fields that subclasses read through
 * the getters. setupViews, or initCommonViews which calls it, must run before any setter that
 * touches views, such as setPickerValue, selectCar, setImageUrl or clearDate. A date confirmed in
 * the Material date picker is kept as UTC milliseconds, shown formatted and reported through
 * onDateChanged. A category passed to selectCar is reported through onCarChanged.
 * onSaveInstanceState and the restore branch of setupViews carry the id, date, category key,
 * mileage, operation type and document image name across recreation.
 */
package app.talnora.screens;

import app.talnora.DrawableIds;
import app.talnora.IdRes;
import common.OperationType;
import app.talnora.StringRes;
import app.talnora.model.CarInfo;
import app.talnora.util.TalnoRaUtil;

import app.garage.VehicleUnits;

import com.google.android.material.R;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;

import app.ui.NativeAdPresenter;

/**
 * Subclasses supply onDateChanged and onCarChanged and fill the form through initFromReminder,
 * initFromInfo and the setters.
 */
public abstract class AbstractOperationFragment extends Fragment implements NativeAdPresenter {

  public static final String TAG = "I";

  /**
   * Selected day in UTC milliseconds as MaterialDatePicker returns it; the picker opens at and
   * preselects this day. It is 0 until setPickerValue, clearDate, a picker choice or a restore
   * writes it.
   */
  private long pickerValue;
  private MaterialDatePicker<Long> datePicker;
  private TextInputEditText dateInput;
  /**
   * Stays -1 unless initFromInfo or a restore writes it.
   */
  private long dbId = -1;
  private CarInfo selectedCarInfo;
  /**
   * -1 means no mileage; initFromReminder writes the field text only when the value is not -1.
   */
  private int mileage = -1;
  private TextInputEditText mileageInput;
  private TextInputLayout unitLayout;
  private TextInputEditText priceInput;
  private OperationType operationType = OperationType.ADD_OPERATION;
  private CarInfoSheet infoSheet;
  private ImageView carImage;
  private TextInputEditText descriptionInput;
  private String imageUrl;


  private Button addDocumentButton;
  private ActivityResultLauncher<PickVisualMediaRequest> documentPicker;
  private MaterialCardView adCard;
  private TextView adLabel;
  private NativeAdView adView;

  /**
   * Builds a picker in calendar input mode that both opens at and preselects pickerValue. It uses
   * the calendar theme resolved from the context's theme.
   */
  public static MaterialDatePicker<Long> createDatePicker(Context context, long pickerValue) {
    MaterialDatePicker.Builder<Long> builder = buildDatePickerBuilder(pickerValue);
    CalendarConstraints.Builder constraints = buildConstraints(pickerValue);
    builder.setTheme(themeColor(context));
    builder.setCalendarConstraints(constraints.build());
    return builder.build();
  }

  /**
   * Returns the value the current theme holds for materialCalendarTheme, which setTheme takes as
   * the picker's theme resource. It throws IllegalArgumentException with the attribute's resource
   * name when the theme does not define it.
   */
  private static int themeColor(Context context) {
    TypedValue typedValue = new TypedValue();
    boolean resolved =
      context.getTheme().resolveAttribute(R.attr.materialCalendarTheme, typedValue, true);
    if (resolved) {
      return typedValue.data;
    } else {
      throw new IllegalArgumentException(
        context.getResources().getResourceName(R.attr.materialCalendarTheme));
    }
  }

  private static CalendarConstraints.Builder buildConstraints(long pickerValue) {
    CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();
    constraintsBuilder.setOpenAt(pickerValue);
    return constraintsBuilder;
  }

  private static MaterialDatePicker.Builder<Long> buildDatePickerBuilder(long pickerValue) {
    MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
    builder.setSelection(pickerValue);
    builder.setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR);
    return builder;
  }

  /**
   * Creates a new picker on each call. It is shown under a fixed tag so that the touch listener
   * and the restore branch can find it in the fragment manager. Confirming a day stores it, writes
   * the formatted date into the field and then calls onDateChanged.
   */
  private MaterialDatePicker<Long> showDatePicker() {
    MaterialDatePicker<Long> datePicker = createDatePicker(requireContext(), pickerValue);
    datePicker.addOnPositiveButtonClickListener(
      selection -> {
        pickerValue = selection;
        dateInput.setText(TalnoRaUtil.formatDate(requireContext(), pickerValue));
        onDateChanged();
      });
    datePicker.show(requireActivity().getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action_ADD_DATE_DIALOG");
    return datePicker;
  }

  // The name the editors call setupViews by.
  protected void initCommonViews(View view, Bundle savedInstanceState) {
    setupViews(view, savedInstanceState);
  }

  // Binds the form views and restores the state after recreation
  protected void setupViews(View view, Bundle savedInstanceState) {
    descriptionInput = view.findViewById(IdRes.descriptionInput);
    carImage = view.findViewById(IdRes.categoryImage);
    dateInput = view.findViewById(IdRes.dateInput);
    mileageInput = view.findViewById(IdRes.mileageInput);
    unitLayout = view.findViewById(IdRes.mileageLayout);
    priceInput = view.findViewById(IdRes.priceInput);
    addDocumentButton = view.findViewById(IdRes.addDocumentButton);
    adCard = view.findViewById(IdRes.adCard);
    adLabel = view.findViewById(IdRes.adLabel);
    adView = view.findViewById(IdRes.nativeAdView);

    // AndroidX requires registerForActivityResult to run before the fragment is started, so
    // setupViews has to be called from an early callback such as onViewCreated.
    documentPicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), result -> {
      // The result is null when the user closes the media picker without choosing an image, and
      // then nothing happens.
      if (result != null) {
        String path = null;
        String resized = null;
        try {
          path = TalnoRaUtil.savePhotoFromUri(requireContext(), result, "Car Notes Documents", true, true, -1);
        } catch (IOException e) {
        }
        // A failed save or resize leaves resized null, and the code below then shows the error
        // dialog instead of storing an image.
        try {
          resized = TalnoRaUtil.resizePhoto(requireContext(), path);
        } catch (IOException e) {
        }
        if (resized != null && !resized.isEmpty()) {
          File resizedFile = new File(resized);
          Uri imageUri = Uri.fromFile(resizedFile);
          // Only the file name is stored. setImageUrl turns it back into a full URI through
          // getFileUriString when it loads the image.
          setImageUrl(imageUri.getLastPathSegment());
        } else {
          MaterialAlertDialogBuilder builder =
            new MaterialAlertDialogBuilder(requireContext())
              .setTitle(getString(StringRes.imageErrorTitle))
              .setMessage(getString(StringRes.imageErrorMessage))
              .setPositiveButton(
                android.R.string.ok,
                (dialog, which) -> {
                })
              .setIcon(DrawableIds.alertIcon);
          builder.show();
        }
      }
    });

    addDocumentButton.setOnClickListener(
      v -> {
        // Limits the system picker to images.
        documentPicker.launch(
          new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build());
      });
    // The suffix follows the unit currently set, read when the views are bound.
    unitLayout.setSuffixText(VehicleUnits.getCurrentUnitShortName(requireContext()));
    TalnoRaUtil.addDecimalFilter(mileageInput, false);
    mileageInput.addTextChangedListener(
      new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // if there's text, clear the error
          if (s.length() != 0) {
            unitLayout.setError(null);
          }
        }

        @Override
        public void afterTextChanged(Editable s) {
          // nothing to do
        }
      });

    carImage.setOnClickListener(
      v -> {
        // Showing a sheet that is already added would throw. The check ignores a second tap while
        // the sheet is open. setInfoSheet must have been called before the first tap.
        if (!infoSheet.isAdded()) {
          infoSheet.show(requireActivity().getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action.SELECT_INFO_BOTTOM_SHEET_TAG");
        }
      });

    // With no input type and no key listener the keyboard never opens, so the field changes only
    // through the picker, setPickerValue or clearDate.
    dateInput.setInputType(InputType.TYPE_NULL);
    dateInput.setKeyListener(null);
    dateInput.setOnTouchListener(
      (v, event) -> {
        // Reacting only to ACTION_UP opens one picker per tap rather than one per touch event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          // When a picker with this tag is already registered, for example after a quick double
          // tap, no second one is opened.
          Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_ADD_DATE_DIALOG");
          if (prev != null && (prev instanceof MaterialDatePicker)) {
          } else {
            datePicker = showDatePicker();
          }
        }
        // Returning false leaves the EditText's own touch handling in place.
        return false;
      });

    // Reads back exactly the keys written in onSaveInstanceState. The operation type is stored by ordinal, so the
    // order of OperationType must not change between save and restore.
    if (savedInstanceState != null) {
      operationType = OperationType.values()[savedInstanceState.getInt(
        "com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE")];
      dbId = savedInstanceState.getLong("com.torsavex.android.carapps.talnora.action.SAVED_DB_ID");
      pickerValue = savedInstanceState.getLong("com.torsavex.android.carapps.talnora.action.PICKER_VALUE");
      // The category is rebuilt from the key saved in onSaveInstanceState, and its icon is shown
      // again.
      selectedCarInfo =
        new CarInfo(savedInstanceState.getString(
          "com.torsavex.android.carapps.talnora.action.SELECTED_CAR_INFO"), requireContext());
      carImage.setImageResource(selectedCarInfo.getIconRes());
      mileage = savedInstanceState.getInt("com.torsavex.android.carapps.talnora.action.MILEAGE_FROM_INTENT");
      // This runs after selectedCarInfo is restored, because setImageUrl loads the document image
      // only when the restored category is a general one.
      setImageUrl(savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.CATEGOR_IMAGE_URL"));
      // The document button is shown only for the two general category keys. This is the same rule
      // selectCar applies.
      if (selectedCarInfo.getKey().equals("service_general") ||
        selectedCarInfo.getKey().equals(
          "paper_general")) {
        addDocumentButton.setVisibility(View.VISIBLE);
      } else {
        addDocumentButton.setVisibility(View.GONE);
      }
      // A picker that was open survives recreation in the fragment manager, but its lambda
      // listener does not. It is attached again here so that a confirmation still updates the
      // form.
      Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_ADD_DATE_DIALOG");
      if (prev != null && (prev instanceof MaterialDatePicker)) {
        MaterialDatePicker<Long> dialog = (MaterialDatePicker<Long>) prev;
        dialog.addOnPositiveButtonClickListener(
          selection -> {
            pickerValue = selection;
            dateInput.setText(TalnoRaUtil.formatDate(requireContext(), pickerValue));
            onDateChanged();
          });
      }
    }
  }

  /**
   * Called after each confirmed picker selection, once pickerValue and the date text are updated.
   */
  protected abstract void onDateChanged();

  public CarInfoSheet getInfoSheet() {
    return infoSheet;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public TextInputEditText getPriceInput() {
    return priceInput;
  }

  public TextInputEditText getDateInput() {
    return dateInput;
  }

  public long getDbId() {
    return dbId;
  }

  public OperationType getOperationType() {
    return operationType;
  }

  public CarInfo getSelectedCarInfo() {
    return selectedCarInfo;
  }

  public TextInputEditText getDescriptionInput() {
    return descriptionInput;
  }

  public int getMileage() {
    return mileage;
  }

  public TextInputEditText getMileageInput() {
    return mileageInput;
  }

  public TextInputLayout getUnitLayout() {
    return unitLayout;
  }

  public long getPickerValue() {
    return pickerValue;
  }


  /**
   * Acts only on first creation, so values restored from the bundle are not overwritten. With a
   * null reminder it opens the category sheet right away, so setInfoSheet must have been called
   * first.
   */
  protected void initFromReminder(int mileage, CarReminder carReminder, Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      setMileage(mileage);
      if (getMileage() != -1) {
        getMileageInput().setText(Integer.toString(getMileage()));
      }
      if (carReminder == null) {
        // if reminder is null, then show the sheet
        getInfoSheet().show(requireActivity().getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action.SELECT_INFO_BOTTOM_SHEET_TAG");
      }
    }
  }

  /**
   * Copies the database id and puts the info's category into the description. Like
   * initFromReminder, it does nothing when state is being restored.
   */
  protected void initFromInfo(GeneralInfo info, Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      dbId = info.getDbId();
      descriptionInput.setText(info.getCategory());
    }
  }

  /**
   * The native ad loads only when both the general ad setting and the record-count rule of
   * NativeAdPresenter allow it.
   */
  protected void showAd(View root) {
    if (TalnoRaUtil.shouldShowAds(requireContext()) &&
      shouldShowAdAfterRecords(requireContext())) {
      loadAndShowNativeAd(requireActivity(), root, adCard, adView, adLabel);
    }
  }

  public void setInfoSheet(CarInfoSheet infoSheet) {
    this.infoSheet = infoSheet;
  }

  /**
   * The value is always stored. It is loaded into the category image only when a general category
   * is selected. For example, a file name set while a non-general category is active is kept, but
   * the category icon stays in place.
   */
  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
    if (imageUrl != null && !imageUrl.isEmpty()) {
      if (selectedCarInfo != null && (selectedCarInfo.getKey().equals("service_general") ||
        selectedCarInfo.getKey().equals(
          "paper_general"))) {

        String url = TalnoRaUtil.getFileUriString(requireContext(), imageUrl);
        Glide.with(this)
          .load(url)
          .into(
            carImage);
      }
    }
  }

  public void setOperationType(OperationType operationType) {
    this.operationType = operationType;
  }

  /**
   * Example: switching from any category to a general one clears the description and imageUrl,
   * focuses the field and shows the document button. A general category picked as the first
   * selection only changes the icon. A non-general category writes its name into the description
   * and hides the button.
   */
  public void selectCar(CarInfo selection, boolean clear) {
    carImage.setImageResource(selection.getIconRes());
    // general service and paper entries get a free description and a document image,
    // other categories put their own title in the description field
    if (selection.getKey().equals("service_general") || selection.getKey().equals(
      "paper_general")) {
      if (selectedCarInfo != null) {
        getDescriptionInput().setText("");

        imageUrl = null;
        getDescriptionInput().requestFocus();
        addDocumentButton.setVisibility(View.VISIBLE);
      }
    } else {
      getDescriptionInput().setText(selection.getName());
      addDocumentButton.setVisibility(View.GONE);
      imageUrl = null;
    }
    // Assigned after the branch so that the null check above reads the previous selection.
    selectedCarInfo = selection;
    onCarChanged(selection);
  }

  public void setMileage(int mileage) {
    this.mileage = mileage;
  }

  public void setPickerValue(long pickerValue) {
    this.pickerValue = pickerValue;
    dateInput.setText(TalnoRaUtil.formatDate(requireContext(), pickerValue));
  }

  public void clearDate() {
    // The field is emptied, but the next picker opens at today instead of the old day.
    pickerValue = MaterialDatePicker.todayInUtcMilliseconds();
    dateInput.setText("");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("com.torsavex.android.carapps.talnora.action.SAVED_DB_ID", dbId);
    outState.putLong("com.torsavex.android.carapps.talnora.action.PICKER_VALUE", pickerValue);
    outState.putString("com.torsavex.android.carapps.talnora.action.SELECTED_CAR_INFO", selectedCarInfo.getKey());
    outState.putInt("com.torsavex.android.carapps.talnora.action.MILEAGE_FROM_INTENT", mileage);
    // Stored by ordinal, which setupViews turns back with OperationType.values().
    outState.putInt("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", operationType.ordinal());
    outState.putString("com.torsavex.android.carapps.talnora.action.CATEGOR_IMAGE_URL", imageUrl);
  }

  /**
   * Called at the end of each selectCar, after the form fields and selectedCarInfo are updated.
   */
  public abstract void onCarChanged(CarInfo carInfo);
}
