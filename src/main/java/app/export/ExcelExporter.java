/*
 * Builds an .xlsx workbook with one sheet per garage car and returns its Uri, or null when the
 * output file cannot be created or written. Each sheet starts with rows describing the car, then
 * up to three titled sections (repairs, papers, fuel), each with a header row and one row per
 * event. exportToExcel creates the three cell styles on the workbook and stores them in fields,
 * and the header and title helpers read those fields, so the helpers only work inside an export.
 * For each car, exportToExcel makes that car current before querying events and restores the
 * previous current car after the loop.
 */
package app.export;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.CancellationToken;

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

import common.EventType;
import app.common.OutputFile;
import app.common.StringRes;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelExporter {

    /**
     * Supplies localized strings and is passed to the database and the utility calls.
     */
    private final Context context;

    /**
     * Null until exportToExcel creates it for the current workbook; XSSF styles belong to one
     * workbook, so it is rebuilt for every export.
     */
    private XSSFCellStyle defaultStyle;
    private XSSFCellStyle titleStyle;
    private XSSFCellStyle leftAlignStyle;

    public ExcelExporter(Context context){
        this.context = context;
    }

    /**
     * Header cells use the bold default style; the text comes from a string resource.
     */
    private void writeHeader(XSSFRow row, int col, int resId){
        XSSFCell cell = row.createCell(col, CellType.STRING);
        cell.setCellValue(context.getString(resId));
        cell.setCellStyle(defaultStyle);
    }

    /**
     * Puts the fuel header row at rowIndex and sets the column widths; the column order must match
     * writeFuelEvent. Widths are in 1/256 of a character, so 32 * 200 = 6400 gives 25 characters
     * and 32 * 400 gives 50.
     */
    private void setupFuelSheet(XSSFSheet sheet, int rowIndex){
        XSSFRow sh = sheet.createRow(rowIndex);

        writeHeader(sh, 0, StringRes.dateLabel);
        sheet.setColumnWidth(0, 32 * 200);
        writeHeader(sh, 1, StringRes.odometerLabel);
        sheet.setColumnWidth(1, 32 * 120);
        writeHeader(sh, 2, StringRes.fuelStationLabel);
        sheet.setColumnWidth(2, 32 * 400);
        // Volume is the only header whose text includes the user's volume unit, so it has its own
        // writer.
        writeVolumeHeader(sh, 3);
        sheet.setColumnWidth(3, 32 * 160);
        writeHeader(sh, 4, StringRes.unitPriceLabel);
        sheet.setColumnWidth(4, 32 * 160);
        writeHeader(sh, 5, StringRes.fuelCostLabel);
        sheet.setColumnWidth(5, 32 * 160);
        writeHeader(sh, 6, StringRes.notesLabel);
        sheet.setColumnWidth(6, 32 * 400);
    }

    /**
     * Five columns, in the same order writePaperEvent fills them.
     */
    private void setupPapersSheet(XSSFSheet sheet, int rowIndex){
        XSSFRow sh = sheet.createRow(rowIndex);

        writeHeader(sh, 0, StringRes.dateLabel);
        sheet.setColumnWidth(0, 32 * 200);
        writeHeader(sh, 1, StringRes.odometerLabel);
        sheet.setColumnWidth(1, 32 * 120);
        writeHeader(sh, 2, StringRes.papersLabel);
        sheet.setColumnWidth(2, 32 * 400);
        writeHeader(sh, 3, StringRes.costLabel);
        sheet.setColumnWidth(3, 32 * 160);
        writeHeader(sh, 4, StringRes.notesLabel);
        sheet.setColumnWidth(4, 32 * 400);
    }

    /**
     * Eight columns, in the same order writeRepairEvent fills them, including the separate parts
     * and labor prices.
     */
    private void setupRepairsSheet(XSSFSheet sheet, int rowIndex){
        XSSFRow sh = sheet.createRow(rowIndex);

        writeHeader(sh, 0, StringRes.dateLabel);
        sheet.setColumnWidth(0, 32 * 200);
        writeHeader(sh, 1, StringRes.odometerLabel);
        sheet.setColumnWidth(1, 32 * 120);
        writeHeader(sh, 2, StringRes.repairsLabel);
        sheet.setColumnWidth(2, 32 * 400);
        writeHeader(sh, 3, StringRes.partsPriceLabel);
        sheet.setColumnWidth(3, 32 * 160);
        writeHeader(sh, 4, StringRes.workPriceLabel);
        sheet.setColumnWidth(4, 32 * 160);
        writeHeader(sh, 5, StringRes.costLabel);
        sheet.setColumnWidth(5, 32 * 160);
        writeHeader(sh, 6, StringRes.serviceStationLabel);
        sheet.setColumnWidth(6, 32 * 400);
        writeHeader(sh, 7, StringRes.notesLabel);
        sheet.setColumnWidth(7, 32 * 400);
    }

    /**
     * Event text cells get no style, so they use the workbook default rather than the bold header
     * style.
     */
    private void writeString(XSSFRow row, int col, String value){
        XSSFCell cell = row.createCell(col, CellType.STRING);
        cell.setCellValue(value);
    }

    /**
     * A value of -1.0 means no value: the cell is still created and left-aligned but left blank.
     * For example, a mileage of -1 gives an empty odometer cell, not "-1".
     */
    private void writeNumber(XSSFRow row, int col, double value){
        XSSFCell cell = row.createCell(col);
        cell.setCellStyle(leftAlignStyle);
        if (value != -1.0) {
            cell.setCellValue(value);
        }
    }

    /**
     * Fills columns 0 to 6 to line up with setupFuelSheet.
     */
    private void writeFuelEvent(XSSFSheet sheet, int rowIndex, FuelCarEventInfo item) {
        XSSFRow sh = sheet.createRow(rowIndex);
        writeString(sh, 0, item.formatEventDate(context));
        writeNumber(sh, 1, item.getMileage());
        writeString(sh, 2, item.getStation());
        writeNumber(sh, 3, item.getVolume());
        writeNumber(sh, 4, item.getPricePerUnit());
        writeNumber(sh, 5, item.getCost());
        writeString(sh, 6, item.getNotes2());
    }

    /**
     * Fills columns 0 to 4 to line up with setupPapersSheet.
     */
    private void writePaperEvent(XSSFSheet sheet, int rowIndex, PapersCarEventInfo item) {
        XSSFRow sh = sheet.createRow(rowIndex);
        writeString(sh, 0, item.formatEventDate(context));
        writeNumber(sh, 1, item.getMileage());
        writeString(sh, 2, item.getLabel());
        writeNumber(sh, 3, item.getCost());
        writeString(sh, 4, item.getNotes2());
    }

    /**
     * Fills columns 0 to 7 to line up with setupRepairsSheet; notes go in column 6 and the second
     * notes field in column 7.
     */
    private void writeRepairEvent(XSSFSheet sheet, int rowIndex, RepairCarEventInfo item) {
        XSSFRow sh = sheet.createRow(rowIndex);
        writeString(sh, 0, item.formatEventDate(context));
        writeNumber(sh, 1, item.getMileage());
        writeString(sh, 2, item.getLabel());
        writeNumber(sh, 3, item.getPartsCost());
        writeNumber(sh, 4, item.getLaborCost());
        writeNumber(sh, 5, item.getCost());
        writeString(sh, 6, item.getNotes2());
        writeString(sh, 7, item.getNotes3());
    }

    /**
     * Both variants are bold. normalText false raises the font to 17 points for section titles,
     * while true keeps the default size for headers.
     */
    private XSSFCellStyle createStyle(XSSFWorkbook wb, boolean normalText){
        XSSFFont baseFont = wb.createFont();
        baseFont.setBold(true);
        if (!normalText) {
            baseFont.setFontHeight(17.0);
        }
        XSSFCellStyle style = wb.createCellStyle();
        style.setFont(baseFont);
        return style;
    }


    /**
     * Section titles use titleStyle, the larger bold font.
     */
    private void writeTitleLabel(XSSFRow row, int col, int resId){
        XSSFCell cell = row.createCell(col, CellType.STRING);
        cell.setCellValue(context.getString(resId));
        cell.setCellStyle(titleStyle);
    }

    /**
     * The volume label is a format string that takes the unit name from TalnoRaUtil as its
     * argument.
     */
    private void writeVolumeHeader(XSSFRow row, int col){
        XSSFCell cell = row.createCell(col, CellType.STRING);
        cell.setCellValue(context.getString(StringRes.volumeLabel, TalnoRaUtil.getVolumeUnitName(context)));
        cell.setCellStyle(defaultStyle);
    }

    /**
     * Hands the file to TalnoRaUtil.openFile with the xlsx MIME type and a localized chooser
     * title.
     */
    public static void shareExcelFile(Context context, Uri exportedUri) {
        TalnoRaUtil.openFile(context, exportedUri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                context.getString(StringRes.shareExcelTitle));
    }

    /**
     * A cancelled export is not treated as a failure. The loop stops, and the workbook written so
     * far is saved and its Uri returned.
     */
    public Uri exportToExcel(CancellationToken cancelSignal) {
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

        XSSFWorkbook workbook = new XSSFWorkbook();

        // Every garage car is exported; the null argument is passed through to the query
        // unchanged.
        ArrayList<GarageCar> carList = db.queryGarageCars(null);

        // Styles must be created on this workbook before any row is written, because the writer
        // helpers read them from the fields.
        defaultStyle = createStyle(workbook, true);
        titleStyle = createStyle(workbook, false);
        leftAlignStyle = workbook.createCellStyle();
        leftAlignStyle.setAlignment(HorizontalAlignment.LEFT);

        // Saved so the app's current car can be restored after the loop switches it for each car.
        long oldCarId = TalnoRaUtil.getCurrentCarId(context);

        for (GarageCar car : carList) {
            // Breaking here skips the remaining cars but still falls through to restoring the car
            // and writing the file.
            if (cancelSignal.isCancellationRequested()) {
                break;
            }

            XSSFSheet currentSheet;

            // Sheet names are made safe for Excel first. If creating the sheet throws (for example
            // because two cars share a name), the car id is appended and the sheet is tried again.
            // If that also fails, the car gets no sheet.
            try {
                currentSheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(car.getName()));
            } catch (IllegalArgumentException e) {
                try {
                    currentSheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(car.getName() + " " + car.getId()));
                } catch (IllegalArgumentException e2) {
                    continue;
                }
            }

            // index is the next free row. Rows 0 and 1 always hold vehicle type and units, and the
            // date, plate and comment rows each move it down only when present.
            int index = 0;
            XSSFRow sh = currentSheet.createRow(index);

            writeString(sh, 0, context.getString(StringRes.vehicleTypeLabel));
            writeString(sh, 1, VehicleTypes.getVehicleTypeName(context, car.getVehicleType()));
            ++index;

            sh = currentSheet.createRow(index);
            writeString(sh, 0, context.getString(StringRes.unitsLabel));
            writeString(sh, 1, VehicleUnits.getCarUnitName(context, car, true));
            ++index;

            // -1 marks a car without a date, so the row is omitted rather than showing a bogus
            // date.
            if (car.getDate() != -1) {
                sh = currentSheet.createRow(index);
                writeString(sh, 0, context.getString(StringRes.carDateLabel));
                writeString(sh, 1, GeneralInfo.formatDate(car.getDate(), context));

                ++index;
            }

            // Written under the description label, and only when non-empty.
            if (car.getPlateNumber() != null && !car.getPlateNumber().isEmpty()) {
                sh = currentSheet.createRow(index);
                writeString(sh, 0, context.getString(StringRes.descriptionLabel));
                writeString(sh, 1, car.getPlateNumber());
                ++index;
            }

            if (car.getComment() != null && !car.getComment().isEmpty()) {
                sh = currentSheet.createRow(index);
                writeString(sh, 0, context.getString(StringRes.notesLabel));
                writeString(sh, 1, car.getComment());
                ++index;
            }

            // Leaves a blank row between the car details and the first section.
            ++index; // empty row

            // The event queries below take no car id, so this car is made current before they run.
            TalnoRaUtil.setCurrentCar(context, car.getId());

            // Section layout: title at index, blank row at index + 1, header at index + 2, first
            // event at index + 3. With no optional car rows, index is 3 here, so the title is row
            // 3, the header is row 5 and events start at row 6.
            if (!cancelSignal.isCancellationRequested()) {
                ArrayList<BasicCarEventInfo> eventList = db.queryEvents(EventType.REPAIRS,
                        -1, -1,
                        null);
                // An empty category produces no title or header at all.
                if (eventList.size() > 0) {
                    sh = currentSheet.createRow(index);
                    writeTitleLabel(sh, 0, StringRes.repairsLabel);
                    setupRepairsSheet(currentSheet, index + 1 + 1);
                    index += 3;
                    // The cast relies on the REPAIRS query returning only RepairCarEventInfo
                    // items; any other subtype would throw ClassCastException and abort the
                    // export.
                    for (BasicCarEventInfo basicItem : eventList) {
                        writeRepairEvent(currentSheet, index,
                                (RepairCarEventInfo) basicItem);
                        ++index;
                    }
                    // Blank row after the section so the next title is separated.
                    ++index;
                }
            }

            if (!cancelSignal.isCancellationRequested()) {
                ArrayList<BasicCarEventInfo> eventList = db.queryEvents(EventType.PAPERS,
                        -1, -1,
                        null);
                if (eventList.size() > 0) {
                    sh = currentSheet.createRow(index);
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

            // The fuel section also depends on the fuel statistics setting. Being last, it adds no
            // trailing blank row.
            if (!cancelSignal.isCancellationRequested() && TalnoRaUtil.isFuelStatsEnabled(context)) {
                ArrayList<BasicCarEventInfo> eventList = db.queryEvents(EventType.FUEL,
                        -1,
                        -1,
                        null);
                if (eventList.size() > 0) {
                    sh = currentSheet.createRow(index);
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

        // Runs whether the loop finished or was cancelled, so the user's selected car is unchanged
        // after the export.
        TalnoRaUtil.setCurrentCar(context, oldCarId);

        // Try-with-resources closes both the output stream and the workbook on success and on
        // failure; a write error returns null.
        try (outputStream; workbook) {
            workbook.write(outputStream);
            return fileUri;
        } catch (IOException e) {
            return null;
        }
    }

}
