/*
 * Bottom sheet that lists three fixed add-info entries and passes the chosen entry to its host
 * activity. The host is checked against ImageAttachmentHelper first and then against
 * AddInfoActivity.
 */
package app.talnora.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import app.talnora.DrawableIds;
import app.talnora.IdRes;
import app.talnora.LayoutIds;
import app.talnora.StringRes;

import app.talnora.model.MenuEvent;

import app.ui.ImageAttachmentHelper;

import app.talnora.adapters.MenuAdapter;

public class AddInfoSheet extends BottomSheetDialogFragment {

  private RecyclerView recyclerView;
  private TextView titleView;
  private MenuAdapter adapter;

  /**
   * No arguments are read. The empty bundle only gives the sheet an arguments object.
   */
  public static AddInfoSheet newInstance() {
    AddInfoSheet sheet = new AddInfoSheet();
    sheet.setArguments(new Bundle());
    return sheet;
  }

  /**
   * Called by the menu adapter with the chosen entry. An activity that is both types takes the
   * ImageAttachmentHelper path. A host of neither type ignores the selection.
   */
  public void onOptionSelected(MenuEvent evt) {
    FragmentActivity activity = requireActivity();
    if (activity instanceof ImageAttachmentHelper) {
      ((ImageAttachmentHelper) activity).onMoreMenuItemSelected(activity, evt);
    } else if (activity instanceof AddInfoActivity) {
      ((AddInfoActivity) activity).sendInfoResult(evt);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    View root = inflater.inflate(LayoutIds.addInfoSheet, container, false);
    recyclerView = root.findViewById(IdRes.recyclerView);
    titleView = root.findViewById(IdRes.sheetTitle);
    titleView.setText(getString(StringRes.addInfoSheetTitle));
    // The entries appear in the order they are added here.
    ArrayList<MenuEvent> menus = new ArrayList<>();
    menus.add(
      new MenuEvent(
        getString(StringRes.addInfoFirstItem), DrawableIds.addInfoFirstIcon));
    menus.add(
      new MenuEvent(
        getString(StringRes.addInfoSecondItem), DrawableIds.addInfoSecondIcon));
    menus.add(
      new MenuEvent(
        getString(StringRes.addInfoThirdItem), DrawableIds.addInfoThirdIcon));
    adapter = new MenuAdapter(menus, this);
    recyclerView.setAdapter(adapter);

    return root;
  }
}
