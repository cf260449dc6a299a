package app.export;

import android.content.Context;
import android.net.Uri;

import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.data.TalnoRaDatabase;
import app.talnora.util.TalnoRaUtil;
import app.garage.VehicleTypes;
import app.garage.VehicleUnits;
import app.task.CancelSignal;

import app.common.EventType;
import app.common.OutputFile;
import app.common.StringRes;

import m5.o_2;

import n5.k_2;

import q5.C_2;
import q5.F_2;
import q5.K_2;
import q5.p_2;

/**
 * Writes one worksheet per garage car, each holding the car's details followed by its repairs,
 * papers and fuel events. The styles are built per workbook inside exportToExcel, so the helpers
 * below are only valid during that call.
 */
public class ExcelExporter {

    private final Context context;

    private q5.f_2 defaultStyle;
    private q5.f_2 titleStyle;
    private q5.f_2 leftAlignStyle;

    public ExcelExporter(Context context){
        this.context = context;
    }

    private void writeHeader(C_2 sh, int col, int resId){
        q5.e_2 cell = sh.j(col, m5.e_2.STRING);
        cell.K(context.getString(resId));
        cell.H(defaultStyle);
    }

    private void setupFuelSheet(F_2 workbook, int id){
        C_2 sh = workbook.s0(id);

        writeHeader(sh, 0, StringRes.dateLabel);
        workbook.M0(0, 32 * 200);
        writeHeader(sh, 1, StringRes.odometerLabel);
        workbook.M0(1, 32 * 120);
        writeHeader(sh, 2, StringRes.fuelStationLabel);
        workbook.M0(2, 32 * 400);
        writeDistanceHeader(sh, 3);
        workbook.M0(3, 32 * 160);
        writeHeader(sh, 4, StringRes.unitPriceLabel);
        workbook.M0(4, 32 * 160);
        writeHeader(sh, 5, StringRes.fuelCostLabel);
        workbook.M0(5, 32 * 160);
        writeHeader(sh, 6, StringRes.notesLabel);
        workbook.M0(6, 32 * 400);
    }

    private void setupPapersSheet(F_2 workbook, int id){
        C_2 sh = workbook.s0(id);

        writeHeader(sh, 0, StringRes.dateLabel);
        workbook.M0(0, 32 * 200);
        writeHeader(sh, 1, StringRes.odometerLabel);
        workbook.M0(1, 32 * 120);
        writeHeader(sh, 2, StringRes.papersLabel);
        workbook.M0(2, 32 * 400);
        writeHeader(sh, 3, StringRes.costLabel);
        workbook.M0(3, 32 * 160);
        writeHeader(sh, 4, StringRes.notesLabel);
        workbook.M0(4, 32 * 400);
    }

    private void setupRepairsSheet(F_2 workbook, int id){
        C_2 sh = workbook.s0(id);

        writeHeader(sh, 0, StringRes.dateLabel);
        workbook.M0(0, 32 * 200);
        writeHeader(sh, 1, StringRes.odometerLabel);
        workbook.M0(1, 32 * 120);
        writeHeader(sh, 2, StringRes.repairsLabel);
        workbook.M0(2, 32 * 400);
        writeHeader(sh, 3, StringRes.partsPriceLabel);
        workbook.M0(3, 32 * 160);
        writeHeader(sh, 4, StringRes.workPriceLabel);
        workbook.M0(4, 32 * 160);
        writeHeader(sh, 5, StringRes.costLabel);
        workbook.M0(5, 32 * 160);
        writeHeader(sh, 6, StringRes.serviceStationLabel);
        workbook.M0(6, 32 * 400);
        writeHeader(sh, 7, StringRes.notesLabel);
        workbook.M0(7, 32 * 400);
    }

    private void writeString(C_2 sh, int col, String value){
        q5.e_2 cell = sh.j(col, m5.e_2.STRING);
        cell.K(value);
    }

    private void writeNumber(C_2 sh, int col, double value){
        q5.e_2 cell = sh.j(col, m5.e_2.NUMERIC);
        cell.H(leftAlignStyle);
        // -1.0 marks a missing value. The cell is still created and styled but left empty, so
        // columns stay aligned.
        if (value != -1.0) {
            cell.J(value);
        }
    }

    private void writeFuelEvent(F_2 workbook, int id, FuelCarEventInfo item) {
        C_2 sh = workbook.s0(id);
        writeString(sh, 0, item.getDateString(context));
        writeNumber(sh, 1, item.getOdometer());
        writeString(sh, 2, item.getFuelStation());
        writeNumber(sh, 3, item.getVolume());
        writeNumber(sh, 4, item.getUnitPrice());
        writeNumber(sh, 5, item.getCost());
        writeString(sh, 6, item.getNotes());
    }

    private void writePaperEvent(F_2 workbook, int id, PapersCarEventInfo item) {
        C_2 sh = workbook.s0(id);
        writeString(sh, 0, item.getDateString(context));
        writeNumber(sh, 1, item.getOdometer());
        writeString(sh, 2, item.getTitle());
        writeNumber(sh, 3, item.getCost());
        writeString(sh, 4, item.getNotes());
    }

    private void writeRepairEvent(F_2 workbook, int id, RepairCarEventInfo item) {
        C_2 sh = workbook.s0(id);
        writeString(sh, 0, item.getDateString(context));
        writeNumber(sh, 1, item.getOdometer());
        writeString(sh, 2, item.getTitle());
        writeNumber(sh, 3, item.getPartsPrice());
        writeNumber(sh, 4, item.getWorkPrice());
        writeNumber(sh, 5, item.getCost());
        writeString(sh, 6, item.getServiceStation());
        writeString(sh, 7, item.getNotes());
    }

    private q5.f_2 createStyle(K_2 wb, boolean normalText){
        p_2 baseFont = wb.B0();
        baseFont.c(true);
        if (!normalText) {
            baseFont.h(17.0);
        }
        q5.f_2 style = wb.A0();
        style.g(baseFont);
        return style;
    }


    /**
     * Section titles use titleStyle; column headers use defaultStyle.
     */
    private void writeTitleLabel(C_2 sh, int col, int resId){
        q5.e_2 cell = sh.j(col, m5.e_2.STRING);
        cell.K(context.getString(resId));
        cell.H(titleStyle);
    }

    private void writeDistanceHeader(C_2 sh, int col){
        q5.e_2 cell = sh.j(col, m5.e_2.STRING);
        // The header text is the volume label, with the current volume unit name filled into its
        // format argument.
        cell.K(context.getString(StringRes.volumeLabel, TalnoRaUtil.getVolumeUnitName(context)));
        cell.H(defaultStyle);
    }

    public static void shareExcelFile(Context context, Uri exportedUri) {
        TalnoRaUtil.openFile(context, exportedUri, "application/vnd.ms-excel",
                context.getString(StringRes.shareExcelTitle));
    }

    /**
     * Returns null if the output file cannot be created or the workbook cannot be written. If
     * cancelled, whatever was built so far is still written and its Uri returned.
     */
    public Uri exportToExcel(CancelSignal cancelSignal) {
        OutputFile f = TalnoRaUtil.createOutputFile(context,
                "talnora_excel_exported_",
                ".xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        if (f == null) {
            return null;
        }
        Uri fileUri = f.getUri();
        OutputStream outputStream = f.getOutputStream();
        TalnoRaDatabase db = new TalnoRaDatabase(context);

        K_2 workbook = new K_2();

        // Built before the loop because every sheet writes through these shared style fields.
        ArrayList<GarageCar> carList = db.queryGarageCars(null);

        defaultStyle = createStyle(workbook, true);
        titleStyle = createStyle(workbook, false);
        leftAlignStyle = workbook.A0();
        leftAlignStyle.f(o_2.LEFT);

        // Remembered so the user's selected car can be restored after the loop switches the
        // current car for each exported car.
        long oldCarId = TalnoRaUtil.getCurrentCarId(context);

        for (GarageCar car : carList) {
            // Cancelling stops before the next car. Sheets already filled are kept.
            if (cancelSignal.isCancelled()) {
                break;
            }

            F_2 currentSheet;

            // If the car's name is rejected as a sheet name, the id is appended (e.g. "Car"
            // becomes "Car 7"). If that is rejected too, the car is left out of the workbook.
            try {
                currentSheet = workbook.D0(k_2.a(car.getName()));
            } catch (IllegalArgumentException e) {
                try {
                    currentSheet = workbook.D0(k_2.a(car.getName() + " " + car.getId()));
                } catch (IllegalArgumentException e2) {
                    continue;
                }
            }

            // Counts rows on this sheet. Vehicle type and units always take rows 0 and 1. Date,
            // description and notes take a row only when present, so later rows shift.
            int index = 0;
            C_2 sh = currentSheet.s0(index);

            writeString(sh, 0, context.getString(StringRes.vehicleTypeLabel));
            writeString(sh, 1, VehicleTypes.getVehicleTypeName(context, car.getVehicleType()));
            ++index;

            sh = currentSheet.s0(index);
            writeString(sh, 0, context.getString(StringRes.unitsLabel));
            writeString(sh, 1, VehicleUnits.getCarUnitName(context, car, true));
            ++index;

            // -1 means no date was recorded.
            if (car.getDate() != -1) {
                sh = currentSheet.s0(index);
                writeString(sh, 0, context.getString(StringRes.carDateLabel));
                writeString(sh, 1, GeneralInfo.formatDate(car.getDate(), context));

                ++index;
            }

            if (car.getDescription() != null && !car.getDescription().isEmpty()) {
                sh = currentSheet.s0(index);
                writeString(sh, 0, context.getString(StringRes.descriptionLabel));
                writeString(sh, 1, car.getDescription());
                ++index;
            }

            if (car.getComment() != null && !car.getComment().isEmpty()) {
                sh = currentSheet.s0(index);
                writeString(sh, 0, context.getString(StringRes.notesLabel));
                writeString(sh, 1, car.getComment());
                ++index;
            }

            ++index; // empty row

            // The event queries below pass no car id, so they run only after this car is made
            // current.
            TalnoRaUtil.setCurrentCar(context, car.getId());

            if (!cancelSignal.isCancelled()) {
                ArrayList<BasicCarEventInfo> eventList = db.queryEvents(EventType.REPAIRS,
                        -1, -1,
                        null);
                // Layout of each section: title at index, one blank row, headers at index + 2,
                // first event at index + 3. For example, with index 5, the title is at 5, the
                // headers at 7 and the first event at 8.
                if (eventList.size() > 0) {
                    sh = currentSheet.s0(index);
                    writeTitleLabel(sh, 0, StringRes.repairsLabel);
                    setupRepairsSheet(currentSheet, index + 1 + 1);
                    index += 3;
                    for (BasicCarEventInfo basicItem : eventList) {
                        // Assumes the REPAIRS query returns only RepairCarEventInfo items. Any
                        // other type throws ClassCastException here.
                        writeRepairEvent(currentSheet, index,
                                (RepairCarEventInfo) basicItem);
                        ++index;
                    }
                    // Leaves a blank row before the next section.
                    ++index;
                }
            }

            if (!cancelSignal.isCancelled()) {
                ArrayList<BasicCarEventInfo> eventList = db.queryEvents(EventType.PAPERS,
                        -1, -1,
                        null);
                if (eventList.size() > 0) {
                    sh = currentSheet.s0(index);
                    writeTitleLabel(sh, 0, StringRes.papersLabel);
                    setupPapersSheet(currentSheet, index + 1 + 1);
                    index += 3;
                    for (BasicCarEventInfo basicItem : eventList) {
                        writePaperEvent(currentSheet, index,
                                (PapersCarEventInfo) basicItem);
                        ++index;
                    }
                    ++index;
                }
            }

            // Fuel is skipped entirely when fuel stats are disabled. As the last section, it needs
            // no trailing blank row.
            if (!cancelSignal.isCancelled() && TalnoRaUtil.isFuelStatsEnabled(context)) {
                ArrayList<BasicCarEventInfo> eventList = db.queryEvents(EventType.FUEL,
                        -1,
                        -1,
                        null);
                if (eventList.size() > 0) {
                    sh = currentSheet.s0(index);
                    writeTitleLabel(sh, 0, StringRes.fuelLabel);
                    setupFuelSheet(currentSheet, index + 1 + 1);
                    index += 3;
                    for (BasicCarEventInfo basicItem : eventList) {
                        writeFuelEvent(currentSheet, index,
                                (FuelCarEventInfo) basicItem);
                        ++index;
                    }
                }

            }

        }

        // Runs after a cancel break as well, so the user's selection is restored either way.
        TalnoRaUtil.setCurrentCar(context, oldCarId);

        try {
            workbook.v0(outputStream);
            workbook.close();
            return fileUri;
        } catch (IOException e) {
            return null;
        }
    }

}
