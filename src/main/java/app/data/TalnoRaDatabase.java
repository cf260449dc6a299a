/*
 * Persists a vehicle log in SQLite and maps its rows to the app's domain objects. Events of every
 * kind share one table, and the type column decides whether readEvent builds a repair, papers or
 * fuel object. Each *Values builder turns an object into column values that serve both its insert
 * and its update, so a new column must be added there, in the matching reader, in onCreate and in
 * onUpgrade. onCreate builds the version 17 schema and seeds one default car, while onUpgrade
 * brings older files up to that schema step by step. Tables can be exported to private JSON files
 * and read back by importTable, and getFilesInUse gathers every file name or url the rows still
 * reference.
 */
package app.data;

import app.garage.VehicleUnits;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import common.EventType;
import common.StringRes;

import notes.Note;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.talnora.util.TalnoRaUtil;

/**
 * SQLite helper for six tables: car events, reminders, garage cars, backup log, notes and
 * widget-to-car mapping. Most public methods open a handle and close it before returning.
 * Car-scoped queries without a car id argument use TalnoRaUtil.getCurrentCarId.
 */
public class TalnoRaDatabase extends SQLiteOpenHelper{
	
	/**
	 * onUpgrade acts only when the target version is exactly 17, so raising this number needs a
	 * matching branch there; otherwise existing databases get the new version stamped with no
	 * schema change.
	 */
	private static final int DB_VERSION = 17;
	private static final String DB_NAME = "talnora.db";
	private static final String G_KEY_ID = "_id";
	/**
	 * readEvent recognises exactly these three strings and returns null for any other, and
	 * queryEvents then drops that row.
	 */
	private static final String G_KEY_TYPE = "type"; //repair, papers or fuel
	private static final String G_KEY_CAR_ID = "car_id"; 
	/**
	 * Event time in epoch milliseconds; the mileage queries compare it against UTC midnights
	 * computed with Calendar. The backup table reuses the same column name through
	 * G_KEY_BACKUP_INFO_DATE.
	 */
	private static final String G_KEY_CAR_DATE = "date";
	/**
	 * A mileage of -1 marks an unknown reading: getMileageOnDay and getFirstMileageAfter exclude
	 * such rows.
	 */
	private static final String G_KEY_MILEAGE = "mileage";
	private static final String G_KEY_NAME = "name";
	private static final String G_KEY_SUB_TYPE = "sub_type";
	
	private static final String G_KEY_PARTS_COST = "parts_cost"; 
	private static final String G_KEY_LABOUR_COST = "labour_cost"; 
	/**
	 * getFirstEventDate skips events whose total cost is -1.
	 */
	private static final String G_KEY_TOTAL_COST = "total_cost"; 
	
	private static final String G_KEY_COMMENT = "comment";
	private static final String G_KEY_VENDOR_CODE = "vendor_code";
	/**
	 * Holds a JSON array of file-name strings in events, cars and notes; addJsonStrings parses it
	 * and treats null or empty as no files.
	 */
	private static final String G_KEY_ATTACHED_FILES = "attached_files";
	private static final String G_KEY_IMAGE_URL = "image_url";
	private static final String G_KEY_BUY_DATE = "buy_date";
	private static final String G_KEY_PLATE_NUMBER = "plate_number";
	private static final String G_KEY_CAR_ORDER = "car_order";
	private static final String G_KEY_VEHICLE_TYPE = "vehicle_type";
	private static final String G_KEY_VEHICLE_UNITS = "vehicle_units";
	private static final String G_KEY_ADDITIONAL_TEXT = "additional_text";
	private static final String G_KEY_REMINDER_DATE = "reminder_date";
	private static final String G_KEY_REMINDER_MILEAGE = "reminder_mileage";
	private static final String G_KEY_ADD_REMINDER_DATE = "add_reminder_date";
	private static final String G_KEY_ADD_REMINDER_MILEAGE = "add_reminder_mileage";
	private static final String G_KEY_LAST_REMINDER_DATE = "last_reminder_date";
	private static final String G_KEY_BACKUP_INFO_DATE = "date";
	private static final String G_KEY_BACKUP_INFO_STATUS = "status";
	private static final String G_KEY_WIDGET_ID = "widget_id";
	private static final String G_KEY_NOTES = "text";
	/**
	 * JSON array of interval objects with intervalType, intervalMileage and intervalMonths keys,
	 * the shape migrateIntervals writes; an empty string means no custom intervals.
	 */
	private static final String G_KEY_INTERVALS = "intervals";
	/**
	 * For fuel rows eventValues fills this column from FuelCarEventInfo.getStation();
	 * getLastFuelType returns it as stored.
	 */
	private static final String G_KEY_FUEL_TYPE = "fuel_type";
	private static final String G_KEY_FUEL_UNIT_COST = "fuel_unit_cost";
	private static final String G_KEY_FUEL_VOLUME = "fuel_volume";
	private static final String G_KEY_FUEL_FULL_TANK = "fuel_full_tank";
	/**
	 * Filled from FuelCarEventInfo.getDistance() and passed back as the avgConsumption argument of
	 * the fuel constructor; new rows default to -1.
	 */
	private static final String G_KEY_FUEL_AVG_CONSUMPTION = "fuel_average_consumption";
	private static final String G_KEY_CUSTOM_CATEGORY_URL = "custom_categ_url";
	private static final String G_KEY_REMINDER_CUSTOM_CATEG_URL = "reminder_custom_categ_url";

	/**
	 * Per-car interval columns still created with defaults 15000 and 12; only migrateIntervals
	 * reads them, and garageCarValues and queryGarageCars neither write nor read them.
	 */
	private static final String G_KEY_TO_INTERVAL_MILEAGE = "to_interval_mileage";
	private static final String G_KEY_TO_INTERVAL_MONTHS = "to_interval_months";
	private static final String G_KEY_OIL_INTERVAL_MILEAGE = "oil_interval_mileage";
	private static final String G_KEY_OIL_INTERVAL_MONTHS = "oil_interval_months";

	
	/**
	 * Used for string resources when seeding the default car and for the current car id; getters
	 * that take their own Context look up the current car through that one instead.
	 */
	public final Context appContext;
	
	/**
	 * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the first
	 * getReadableDatabase or getWritableDatabase call, not here.
	 */
	public TalnoRaDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.appContext = context;
	}
	
	/**
	 * Runs only when no database file exists and builds the version 17 schema directly; every
	 * column added in onUpgrade must also appear here with the same default, or fresh and upgraded
	 * installs end up with different tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All type-specific columns live in this one table: the fuel columns carry defaults, so
		// repair and papers rows hold 0, '' or -1 there, while parts, labour and vendor columns
		// have no default.
		db.execSQL("CREATE TABLE car_events_table (" 
				+ G_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ G_KEY_TYPE + " TEXT, "
				+ G_KEY_CAR_ID + " INTEGER , "
				+ G_KEY_CAR_DATE + " INTEGER , "
				+ G_KEY_MILEAGE + " INTEGER , "
				+ G_KEY_NAME + " TEXT, "
				+ G_KEY_SUB_TYPE + " TEXT, "
				+ G_KEY_FUEL_TYPE + " TEXT DEFAULT '', "
				+ G_KEY_FUEL_UNIT_COST + " REAL DEFAULT 0, "
				+ G_KEY_FUEL_VOLUME + " REAL DEFAULT 0, "
				+ G_KEY_FUEL_FULL_TANK + " INTEGER DEFAULT 0, "
				+ G_KEY_FUEL_AVG_CONSUMPTION + " REAL DEFAULT -1, "
				+ G_KEY_PARTS_COST + " REAL, "
				+ G_KEY_LABOUR_COST + " REAL, "
				+ G_KEY_TOTAL_COST + " REAL, "
				+ G_KEY_COMMENT + " TEXT, "
				+ G_KEY_ATTACHED_FILES + " TEXT, "
				+ G_KEY_CUSTOM_CATEGORY_URL + " TEXT DEFAULT '', "
				+ G_KEY_VENDOR_CODE + " TEXT);");
		
		db.execSQL("CREATE TABLE car_reminders_table (" 
				+ G_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ G_KEY_CAR_ID + " INTEGER , "
				+ G_KEY_SUB_TYPE + " TEXT, "
				+ G_KEY_NAME + " TEXT, "
				+ G_KEY_REMINDER_DATE + " INTEGER, "
				+ G_KEY_REMINDER_MILEAGE + " INTEGER, "
				+ G_KEY_ADD_REMINDER_DATE + " INTEGER, "
				+ G_KEY_ADD_REMINDER_MILEAGE + " INTEGER, "
				+ G_KEY_ADDITIONAL_TEXT + " TEXT, "
				+ G_KEY_REMINDER_CUSTOM_CATEG_URL + " TEXT DEFAULT '', "
				+ G_KEY_LAST_REMINDER_DATE +" INTEGER);");
		
		// Creating the garage table also inserts the default car, so a fresh database starts with
		// one car; as the first row of a new AUTOINCREMENT table it gets _id 1, the fallback id in
		// getCarIdByName.
		createGarageTable(db);

		db.execSQL("CREATE TABLE backup_info_table (" 
				+ G_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ G_KEY_BACKUP_INFO_DATE + " INTEGER , "
				+ G_KEY_BACKUP_INFO_STATUS + " TEXT);");

		db.execSQL("CREATE TABLE notes_table (" 
				+ G_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ G_KEY_NOTES + " TEXT , "
				+ G_KEY_ATTACHED_FILES + " TEXT);");

		db.execSQL("CREATE TABLE widgets_config_table (" 
				+ G_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ G_KEY_WIDGET_ID + " INTEGER , "
				+ G_KEY_CAR_ID + " INTEGER);");
	}

	/**
	 * Works on the handle passed to onCreate and inserts through insertCarRow with that same
	 * handle, because calling getWritableDatabase while the helper is still creating the database
	 * fails with a recursive-call error.
	 */
	private void createGarageTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE garage_table (" 
					+ G_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ G_KEY_IMAGE_URL + " TEXT, "
					+ G_KEY_NAME + " TEXT, "
					+ G_KEY_VEHICLE_TYPE + " TEXT DEFAULT 'car', "
					+ G_KEY_VEHICLE_UNITS + " TEXT DEFAULT '', "
					+ G_KEY_PLATE_NUMBER + " TEXT, "
					+ G_KEY_COMMENT + " TEXT, "
					+ G_KEY_ATTACHED_FILES + " TEXT DEFAULT '', "
					+ G_KEY_TO_INTERVAL_MILEAGE + " INTEGER DEFAULT 15000, "
					+ G_KEY_TO_INTERVAL_MONTHS + " INTEGER DEFAULT 12, "
					+ G_KEY_OIL_INTERVAL_MILEAGE + " INTEGER DEFAULT 15000, "
					+ G_KEY_OIL_INTERVAL_MONTHS + " INTEGER DEFAULT 12, "
					+ G_KEY_INTERVALS + " TEXT DEFAULT '', "
					+ G_KEY_CAR_ORDER + " INTEGER DEFAULT 0, "
					+ G_KEY_BUY_DATE + " INTEGER);");

		insertDefaultCar(db);
	}

	/**
	 * The -1 id in the GarageCar is not stored, since garageCarValues writes no _id and SQLite
	 * assigns the row id; buy date -1, order 0, type car and empty units complete the seed.
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long insertDefaultCar(SQLiteDatabase db) {
		GarageCar defaultCar = new GarageCar(-1, null,
				appContext.getString(StringRes.default_car_name),
				-1, "", "", "", "", 0,	"car", "");

		return insertCarRow(defaultCar, db);
	}

	/**
	 * Each block lists every old version that lacks one schema change, so together they act as a
	 * cascade from the newest change to the oldest. Example from 13: the widgets table is created,
	 * the custom category, vehicle type and vehicle units columns are added, then intervals and
	 * car_order are added and migrateIntervals runs because 13 is at least 10; blocks that begin
	 * at 12 or lower are skipped. Versions below 7 have their four tables' rows discarded and get
	 * the full schema from onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade to exactly version 17 is handled; any other target version returns
		// without touching the schema.
		if (newVersion == 17) {
			if (oldVersion == 16 || oldVersion == 15 || oldVersion == 14 || oldVersion == 13 || oldVersion == 12
					|| oldVersion == 11 || oldVersion == 10 || oldVersion == 9 || oldVersion == 8 || oldVersion == 7) {
				db.execSQL("CREATE TABLE widgets_config_table (" + G_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ G_KEY_WIDGET_ID + " INTEGER , " + G_KEY_CAR_ID + " INTEGER);");
			}

			if (oldVersion == 15 || oldVersion == 14 || oldVersion == 13 || oldVersion == 12 || oldVersion == 11
					|| oldVersion == 10 || oldVersion == 9 || oldVersion == 8 || oldVersion == 7) {
				db.execSQL("ALTER TABLE car_events_table " + "ADD COLUMN " + G_KEY_CUSTOM_CATEGORY_URL + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE car_reminders_table " + "ADD COLUMN " + G_KEY_REMINDER_CUSTOM_CATEG_URL + " TEXT DEFAULT ''");
			}

			if (oldVersion == 14 || oldVersion == 13 || oldVersion == 12 || oldVersion == 11 || oldVersion == 10
					|| oldVersion == 9 || oldVersion == 8 || oldVersion == 7) {
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_VEHICLE_TYPE + " TEXT DEFAULT 'car'");
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_VEHICLE_UNITS + " TEXT DEFAULT ''");
			}

			if (oldVersion == 13 || oldVersion == 12 || oldVersion == 11 || oldVersion == 10 || oldVersion == 9
					|| oldVersion == 8 || oldVersion == 7) {
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_INTERVALS + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_CAR_ORDER + " INTEGER DEFAULT 0");

				// For old versions 7 to 9 the interval columns are only added further down in this
				// same run, so they don't exist yet here; once added they hold the defaults 15000
				// and 12, which migrateIntervals would skip anyway.
				if (oldVersion >= 10) {
					migrateIntervals(db);
				}
			}

			if (oldVersion == 12 || oldVersion == 11 || oldVersion == 10 || oldVersion == 9 || oldVersion == 8 || oldVersion == 7) {
				db.execSQL("CREATE TABLE notes_table (" + G_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + G_KEY_NOTES
						+ " TEXT , " + G_KEY_ATTACHED_FILES + " TEXT);");
			}

			if (oldVersion == 11 || oldVersion == 10 || oldVersion == 9 || oldVersion == 8 || oldVersion == 7) {
				db.execSQL("ALTER TABLE car_events_table " + "ADD COLUMN " + G_KEY_FUEL_FULL_TANK + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE car_events_table " + "ADD COLUMN " + G_KEY_FUEL_AVG_CONSUMPTION + " INTEGER DEFAULT -1");
			}

			if (oldVersion == 10 || oldVersion == 9 || oldVersion == 8 || oldVersion == 7) {
				db.execSQL("ALTER TABLE car_events_table " + "ADD COLUMN " + G_KEY_FUEL_TYPE + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE car_events_table " + "ADD COLUMN " + G_KEY_FUEL_UNIT_COST + " REAL DEFAULT 0");
				db.execSQL("ALTER TABLE car_events_table " + "ADD COLUMN " + G_KEY_FUEL_VOLUME + " REAL DEFAULT 0");
			}

			if (oldVersion == 9 || oldVersion == 8 || oldVersion == 7) {
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_ATTACHED_FILES + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_TO_INTERVAL_MILEAGE + " INTEGER DEFAULT 15000");
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_TO_INTERVAL_MONTHS + " INTEGER DEFAULT 12");
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_OIL_INTERVAL_MILEAGE + " INTEGER DEFAULT 15000");
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_OIL_INTERVAL_MONTHS + " INTEGER DEFAULT 12");
			}

			if (oldVersion == 8 || oldVersion == 7) {
				db.execSQL("CREATE TABLE backup_info_table (" + G_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ G_KEY_BACKUP_INFO_DATE + " INTEGER , " + G_KEY_BACKUP_INFO_STATUS + " TEXT);");
			}

			if (oldVersion == 7) {
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_PLATE_NUMBER + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE garage_table " + "ADD COLUMN " + G_KEY_COMMENT + " TEXT DEFAULT ''");
			}

			if (oldVersion < 7) {
				db.execSQL("DROP TABLE IF EXISTS car_events_table");
				db.execSQL("DROP TABLE IF EXISTS car_reminders_table");
				db.execSQL("DROP TABLE IF EXISTS garage_table");
				db.execSQL("DROP TABLE IF EXISTS notes_table");
				onCreate(db);
			}
		}
	}

	/**
	 * Replaces the helper's default downgrade handling, which throws. The stored version is then
	 * above 17 while newVersion is 17, so none of onUpgrade's branches match and the schema is
	 * kept as it is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	// moves non-default service and oil intervals of each car into the JSON intervals column
	private void migrateIntervals(SQLiteDatabase db) {
		// Example: a car stored with service values 10000 and 12 and default oil values gets
		// [{"intervalType": "service_to", "intervalMileage": 10000, "intervalMonths": 12}]; a car
		// whose four values are all defaults gets no map entry and keeps the '' default.
		Cursor cursor = db.rawQuery("select * from garage_table ORDER BY " + G_KEY_ID + " DESC", new String[] {});
        Map<Integer, String> carIntervalsMap = new HashMap<>();

        while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_ID));

			long toIntervalMileage = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_TO_INTERVAL_MILEAGE));
			long toIntervalMonths = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_TO_INTERVAL_MONTHS));
			long oilIntervalMileage = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_OIL_INTERVAL_MILEAGE));
			long oilIntervalMonths = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_OIL_INTERVAL_MONTHS));

			String result = "";
			if (toIntervalMileage != 15000L
					|| toIntervalMonths != 12L) {
				result = "{\"intervalType\": \"service_to\"" +
						", \"intervalMileage\": " + toIntervalMileage +
						", \"intervalMonths\": " + toIntervalMonths + "}";
			}
			if (oilIntervalMileage != 15000L
					|| oilIntervalMonths != 12L) {
				if (!result.isEmpty()) {
					result = result + ", ";
				}
				result = result + "{\"intervalType\": \"service_oil\"" +
						", \"intervalMileage\": " + oilIntervalMileage +
						", \"intervalMonths\": " + oilIntervalMonths + "}";
			}

			if (!result.isEmpty())
				carIntervalsMap.put(id, "[" + result + "]");
		}
		cursor.close();

		// Updates run only after the cursor is closed, so the table is not written while the scan
		// over it is still open.
		for (Integer carId : carIntervalsMap.keySet()) {
			ContentValues values = new ContentValues();
			values.put(G_KEY_INTERVALS, carIntervalsMap.get(carId));
			db.update("garage_table", values, G_KEY_ID + " = ?", new String[] {String.valueOf(carId)});
		}
	}

	/**
	 * Expects a cursor on a full car_reminders_table row; getColumnIndexOrThrow throws
	 * IllegalArgumentException if a column is missing. What reminderValues writes from getDueDate
	 * and getNextMileage comes back here as reminderDateInc and reminderMileageInc, and
	 * getNotifiedAt as lastNotification.
	 */
	private CarReminder readReminder(Cursor cursor) {
		int id = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_ID));
		long carId = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_CAR_ID));
		String subType = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_SUB_TYPE));
		String name = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_NAME));
		long reminderDate = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_REMINDER_DATE));
		int reminderMileage = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_REMINDER_MILEAGE));
		String title2 = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_ADDITIONAL_TEXT));
		long lastNotification = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_LAST_REMINDER_DATE));
		long reminderDateInc = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_ADD_REMINDER_DATE));
		int reminderMileageInc = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_ADD_REMINDER_MILEAGE));
		String customCategoryUrl = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_REMINDER_CUSTOM_CATEG_URL));
		return new CarReminder(id, carId, subType, name, reminderDate,
				reminderMileage, title2, lastNotification, reminderDateInc, reminderMileageInc, customCategoryUrl);
	}

	/**
	 * Reads every column for every row, then builds the subclass named by type; a null type makes
	 * the string switch throw NullPointerException and an unknown one returns null. Fuel objects
	 * take no name, sub type or custom category url, and only repair rows get parts, labour and
	 * vendor code.
	 */
	private BasicCarEventInfo readEvent(Cursor cursor) {
		
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_ID));
		long carId = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_CAR_ID));
		String type = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_TYPE));
		long time = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_CAR_DATE));
		int mileage = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_MILEAGE));
		String name = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_NAME));
		String subType = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_SUB_TYPE));
		
		double totalCost = cursor.getDouble(cursor.getColumnIndexOrThrow(G_KEY_TOTAL_COST));
		
		double partsCost = cursor.getDouble(cursor.getColumnIndexOrThrow(G_KEY_PARTS_COST));
		double labourCost = cursor.getDouble(cursor.getColumnIndexOrThrow(G_KEY_LABOUR_COST));
		
		String fuelType = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_FUEL_TYPE));
		double fuelUnitCost = cursor.getDouble(cursor.getColumnIndexOrThrow(G_KEY_FUEL_UNIT_COST));
		double fuelVolume = cursor.getDouble(cursor.getColumnIndexOrThrow(G_KEY_FUEL_VOLUME));

        long isFullTankInt = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_FUEL_FULL_TANK));
        // Only a stored 1 counts as a full tank; eventValues writes 1 or 0.
        boolean isFullTank = isFullTankInt == 1;
		double avgConsumption = cursor.getDouble(cursor.getColumnIndexOrThrow(G_KEY_FUEL_AVG_CONSUMPTION));
		
		String vendorCode = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_VENDOR_CODE));
		String comment = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_COMMENT));
		String attachedFiles = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_ATTACHED_FILES));
		String customCategoryUrl = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_CUSTOM_CATEGORY_URL));
		
		switch (type) {
		case "repair":
			RepairCarEventInfo repair = new RepairCarEventInfo(id, carId, time, mileage, name, subType, totalCost, comment,
					partsCost, labourCost, vendorCode, attachedFiles, customCategoryUrl);
			return repair;
		case "papers":
			PapersCarEventInfo papers = new PapersCarEventInfo(id, carId, time, mileage, name, subType, totalCost,
					comment, attachedFiles, customCategoryUrl);
			return papers;
		case "fuel":
			FuelCarEventInfo fuel = new FuelCarEventInfo(id, carId, time, mileage, totalCost,
					fuelType, fuelUnitCost, fuelVolume, isFullTank, avgConsumption, comment, attachedFiles);
			return fuel;
		}
		
		return null;
	}
	
	/**
	 * Builds the SQL filter for the current car, date range and event type, then filters the
	 * decoded rows in memory by text. A date bound of -1 means no bound on that side, and the
	 * range is half-open: fromDate 1000 and tillDate 2000 add " AND date >= 1000 AND date < 2000".
	 * Results come newest first, with the higher _id first on equal dates.
	 */
	public ArrayList<BasicCarEventInfo> queryEvents(EventType eventType, long fromDate, long tillDate, String filter) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<BasicCarEventInfo> result = new ArrayList<BasicCarEventInfo>();
		
		long carId = TalnoRaUtil.getCurrentCarId(appContext);
		
		String dateFilterStr = "";
		if (fromDate != -1 && tillDate != -1) {
			dateFilterStr = " AND " + G_KEY_CAR_DATE + " >= " + fromDate + " AND " + G_KEY_CAR_DATE + " < " + tillDate;
		} else if (fromDate == -1 && tillDate != -1) {
			dateFilterStr = " AND " + G_KEY_CAR_DATE + " < " + tillDate;
		} else if (fromDate != -1 && tillDate == -1) {
			dateFilterStr = " AND " + G_KEY_CAR_DATE + " >= " + fromDate;
		}
		
		String eventTypeFilterStr = "";
		// Any other EventType value leaves the type unfiltered, the same as ALL.
		if (eventType != EventType.ALL) {
			if (eventType == EventType.REPAIRS) {
				eventTypeFilterStr = " AND " + G_KEY_TYPE + " = 'repair'";
			} else if (eventType == EventType.PAPERS) {
				eventTypeFilterStr = " AND " + G_KEY_TYPE + " = 'papers'";
			} else if (eventType == EventType.FUEL) {
				eventTypeFilterStr = " AND " + G_KEY_TYPE + " = 'fuel'";
			} else if (eventType == EventType.ALL_BUT_FUEL) {
				eventTypeFilterStr = " AND " + G_KEY_TYPE + " <> 'fuel'";
			}
		}
		
		Cursor cursor = db.rawQuery("select * from car_events_table where " +
				G_KEY_CAR_ID + "=" + carId + dateFilterStr + eventTypeFilterStr +
				" ORDER BY " + G_KEY_CAR_DATE + " DESC, " + G_KEY_ID + " DESC", 
				new String[] {});
		
        // Text matching lowercases both sides, and mileage is matched as a decimal substring, so
        // filter 12 matches mileage 51200. Repairs search name, comment and vendor code, papers
        // name and comment, fuel comment and station; rows that readEvent returns as null match no
        // branch and are dropped.
        while (cursor.moveToNext()) {
        	BasicCarEventInfo current = readEvent(cursor);
        	
        	if (current instanceof RepairCarEventInfo) {
        		if (filter == null || filter.isEmpty() || 
        				(current.getName().toLowerCase().contains(filter.toLowerCase()))
        				|| (current.getNotes2().toLowerCase().contains(filter.toLowerCase())) 
        				|| (((RepairCarEventInfo) current).getNotes3().toLowerCase().contains(filter.toLowerCase()))
        				|| (Integer.toString(current.getMileage()).contains(filter.toLowerCase()))) { 
        			result.add(current);	
        		}
        		
        	} else if (current instanceof PapersCarEventInfo) {
        		if (filter == null || filter.isEmpty() || 
        				(current.getName().toLowerCase().contains(filter.toLowerCase()))
        				|| (current.getNotes2().toLowerCase().contains(filter.toLowerCase()))
        				|| (Integer.toString(current.getMileage()).contains(filter.toLowerCase())))
        			result.add(current);
        		
        	} else if (current instanceof FuelCarEventInfo) {
        		if (filter == null || filter.isEmpty() ||
						current.getNotes2().toLowerCase().contains(filter.toLowerCase())
						|| Integer.toString(current.getMileage()).contains(filter.toLowerCase())
						|| ((FuelCarEventInfo) current).getStation().toLowerCase().contains(filter.toLowerCase())) {
        			result.add(current);
				}
			}
        }
        cursor.close();
        db.close();
        return result;
	}
	
	/**
	 * Shared by insertEvent and updateEvent, so an update rewrites every column listed here, car
	 * id and type included, and _id is never written. Papers rows put no parts, labour or vendor
	 * code, so an insert leaves those columns NULL and an update keeps their earlier values.
	 */
	private ContentValues eventValues(BasicCarEventInfo event) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(G_KEY_CAR_ID, event.getCarId());
		initialValues.put(G_KEY_CAR_DATE, event.getEventDate());
		initialValues.put(G_KEY_MILEAGE, event.getMileage());
		initialValues.put(G_KEY_NAME, event.getName());
		initialValues.put(G_KEY_SUB_TYPE, event.getSubType());
		
		initialValues.put(G_KEY_TOTAL_COST, event.getCost());
		initialValues.put(G_KEY_COMMENT, event.getNotes2());
		// The attached_files column is filled from getPlace(). getFilesInUse parses this
		// column as a JSON array of strings.
		initialValues.put(G_KEY_ATTACHED_FILES, event.getPlace());
		initialValues.put(G_KEY_CUSTOM_CATEGORY_URL, event.getCustomCategoryUrl());
		
		if (event instanceof RepairCarEventInfo) {
			initialValues.put(G_KEY_TYPE, "repair");
			
			RepairCarEventInfo repairInfo = (RepairCarEventInfo) event;
			initialValues.put(G_KEY_PARTS_COST, repairInfo.getPartsCost());
			initialValues.put(G_KEY_LABOUR_COST, repairInfo.getLaborCost());
			initialValues.put(G_KEY_VENDOR_CODE, repairInfo.getNotes3());
			
		} else if (event instanceof PapersCarEventInfo) {
			initialValues.put(G_KEY_TYPE, "papers");
			//no vendor code (G_KEY_VENDOR_CODE) for papers
			
		} else {
			initialValues.put(G_KEY_TYPE, "fuel");
			
			// Every event that is neither repair nor papers reaches this cast, so passing any
			// other subclass throws ClassCastException.
			FuelCarEventInfo fuelInfo = (FuelCarEventInfo) event;
			initialValues.put(G_KEY_FUEL_TYPE, fuelInfo.getStation());
			initialValues.put(G_KEY_FUEL_UNIT_COST, fuelInfo.getPricePerUnit());
			initialValues.put(G_KEY_FUEL_VOLUME, fuelInfo.getVolume());

			initialValues.put(G_KEY_FUEL_FULL_TANK, (fuelInfo.isFullTank() ? 1 : 0));
			initialValues.put(G_KEY_FUEL_AVG_CONSUMPTION, fuelInfo.getDistance());

		}

		return initialValues;
	}
	
	/**
	 * The event's own id is ignored; returns the new row id, or -1 when SQLiteDatabase.insert
	 * fails.
	 */
	public long insertEvent(BasicCarEventInfo event) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues initialValues = eventValues(event);

		long result = db.insert("car_events_table", null, initialValues);
		db.close();
		
		return result;
	}
	
	/**
	 * Returns the earliest event date of the current car, leaving out rows whose total cost is -1
	 * and, unless includeFuelEvents is set, fuel rows; -1 when nothing matches.
	 */
	public long getFirstEventDate(boolean includeFuelEvents) {
		SQLiteDatabase db = getReadableDatabase();
        long result = -1;
		
		Cursor cursor = db.rawQuery("select * from car_events_table where " + G_KEY_TOTAL_COST + " != -1 "
				+ " AND " + G_KEY_CAR_ID + "=" + TalnoRaUtil.getCurrentCarId(appContext) + 
				(!includeFuelEvents ? " AND " + G_KEY_TYPE + " <> 'fuel'" : "") +
				" ORDER BY " + G_KEY_CAR_DATE + " ASC LIMIT 1", new String[] {});
		
        if (cursor.moveToNext()) {
        	result = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_CAR_DATE));
        }
        cursor.close();
        db.close();
        return result;
	}


	/**
	 * The row is chosen by rowId, not by the event's id; nothing changes if rowId matches no row.
	 */
	public void updateEvent(long rowId, BasicCarEventInfo event) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = eventValues(event);
		
		db.update("car_events_table", values, G_KEY_ID + " = ?", 
				new String[] {String.valueOf(rowId)});
		db.close();
		
	}

	/**
	 * Shared by insertReminder and updateReminder; writes no _id, so an insert gets a new id and
	 * an update keeps the row chosen by rowId.
	 */
	private ContentValues reminderValues(CarReminder reminder) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(G_KEY_CAR_ID, reminder.getCarId());
		initialValues.put(G_KEY_SUB_TYPE, reminder.getSubType());
		initialValues.put(G_KEY_NAME, reminder.getLabel());
		initialValues.put(G_KEY_REMINDER_DATE, reminder.getStartDate());
		initialValues.put(G_KEY_REMINDER_MILEAGE, reminder.getMileage());
		initialValues.put(G_KEY_ADDITIONAL_TEXT, reminder.getTitle2());

		initialValues.put(G_KEY_LAST_REMINDER_DATE, reminder.getNotifiedAt());
		
		initialValues.put(G_KEY_ADD_REMINDER_DATE, reminder.getDueDate());
		initialValues.put(G_KEY_ADD_REMINDER_MILEAGE, reminder.getNextMileage());
		initialValues.put(G_KEY_REMINDER_CUSTOM_CATEG_URL, reminder.getCustomCategoryUrl());
		return initialValues;
	}

	public long insertReminder(CarReminder reminder) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues initialValues = reminderValues(reminder);

		long result = db.insert("car_reminders_table", null, initialValues);
		db.close();
		return result;
	}

	public void updateReminder(long rowId, CarReminder reminder) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = reminderValues(reminder);

		db.update("car_reminders_table", values, G_KEY_ID + " = ?", new String[] { String.valueOf(rowId) });
		db.close();

	}

	/**
	 * status is stored as given; getLastBackupDate only looks at rows whose status is exactly
	 * SUCCESS.
	 */
	public long insertBackupInfo(long backupDate, String status) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues initialValues = new ContentValues();
		initialValues.put(G_KEY_BACKUP_INFO_DATE, backupDate);
		initialValues.put(G_KEY_BACKUP_INFO_STATUS, status);

		long result = db.insert("backup_info_table", null, initialValues);
		db.close();
		return result;
	}

	/**
	 * After this, getLastBackupDate returns -1 until a new success row is inserted.
	 */
	public void clearBackupInfo() {
		SQLiteDatabase db = getWritableDatabase();
		String sqlQuery = "delete from backup_info_table";

		db.execSQL(sqlQuery);
		db.close();
	}

	//removes the car from garage together with its car events and reminders
	public void deleteCar(GarageCar car) {
		// Removes the garage row first, then the events and reminders whose car_id equals the same
		// getDbId value.
		SQLiteDatabase db = getWritableDatabase();
		String sqlQuery1 = "delete from garage_table where _id=" + car.getDbId();
		db.execSQL(sqlQuery1);
		String sqlQuery2 = "delete from car_events_table where car_id=" + car.getDbId();
		db.execSQL(sqlQuery2);
		String sqlQuery3 = "delete from car_reminders_table where car_id=" + car.getDbId();
		db.execSQL(sqlQuery3);

		db.close();
	}

	/**
	 * Same deletes as deleteCar minus the garage row, so the car stays listed with no events or
	 * reminders.
	 */
	public void deleteCarDependents(GarageCar car) {
		SQLiteDatabase db = getWritableDatabase();
		String sqlQuery2 = "delete from car_events_table where car_id=" + car.getDbId();
		db.execSQL(sqlQuery2);
		String sqlQuery3 = "delete from car_reminders_table where car_id=" + car.getDbId();
		db.execSQL(sqlQuery3);

		db.close();
	}

	private ContentValues widgetValues(int widgetId, long carId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(G_KEY_WIDGET_ID, widgetId);
		initialValues.put(G_KEY_CAR_ID, carId);
		return initialValues;
	}

	/**
	 * Adds a row even if the widget id is already present; saveWidget checks first so that each
	 * widget keeps one row.
	 */
	public long insertWidget(int widgetId, long carId) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues initialValues = widgetValues(widgetId, carId);

		long result = db.insert("widgets_config_table", null, initialValues);
		db.close();
		return result;

	}

	// inserts the widget config if it does not exist yet, otherwise updates it
	public void saveWidget(int widgetId, long carId) {
		// getWidgetCarId opens and closes its own handle before this method takes the writable
		// one. A stored car id of -1 looks the same as a missing row here and leads to another
		// insert.
		if (getWidgetCarId(widgetId) == -1) {
			insertWidget(widgetId, carId);
			return;
		}

		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = widgetValues(widgetId, carId);

		db.update("widgets_config_table", values, G_KEY_WIDGET_ID + " = ?",
				new String[] {String.valueOf(widgetId)});
		db.close();
	}

	/**
	 * Removes every row for the widget id, duplicates included.
	 */
	public void deleteWidgetConfig(int widgetId) {
		SQLiteDatabase db = getWritableDatabase();
		String sqlQuery = "delete from widgets_config_table where " + G_KEY_WIDGET_ID + "=" + widgetId;
		db.execSQL(sqlQuery);
		db.close();
	}

	/**
	 * Returns the highest mileage among the car's events from the instant dayTime up to the next
	 * UTC midnight, or -1 when there are none; carId -1 means the current car. Rows with mileage
	 * -1 are not excluded, so -1 also comes back when every match is unknown.
	 */
	public int getLastMileageOnDay(long dayTime, long carId) {
		SQLiteDatabase db = getReadableDatabase();
		int result = -1;

		long carIdForQuery = carId;
		if (carId == -1)
			carIdForQuery = TalnoRaUtil.getCurrentCarId(appContext);

		//calculate day of event +1 day
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Truncates to the UTC start of the day and adds one day: dayTime 131,400,000 (one day and
		// 12.5 hours after the epoch) becomes 86,400,000 and then 172,800,000, the exclusive upper
		// bound.
		cal.setTimeInMillis(dayTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, 1);

		Cursor cursor = db.rawQuery("select * from car_events_table where "
				+ G_KEY_CAR_ID + "=" + carIdForQuery +
				" AND " + G_KEY_CAR_DATE + ">=" + dayTime +
				" AND " + G_KEY_CAR_DATE + "<" + cal.getTimeInMillis() +
				" ORDER BY " + G_KEY_MILEAGE + " DESC  LIMIT 1", new String[]{});

		if (cursor.moveToNext()) {
			result = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_MILEAGE));
		}

		cursor.close();
		db.close();
		return result;
	}

	// highest mileage before the start of the given day (or of the next day)
	public int getMileageOnDay(long dayTime, boolean nextDay, long carId) {
		// The bound is exclusive and uses UTC midnight: with dayTime 131,400,000, nextDay false
		// searches events before 86,400,000 and nextDay true before 172,800,000. It returns the
		// largest known mileage rather than the latest one, or -1 when no event qualifies; carId
		// -1 means the current car.
		SQLiteDatabase db = getReadableDatabase();
        int result = -1;
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(dayTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (nextDay) {
			cal.add(Calendar.DATE, 1);
		}
		long endDate = cal.getTimeInMillis();
		
		long carIdForQuery = carId;
		if (carId == -1)
			carIdForQuery = TalnoRaUtil.getCurrentCarId(appContext);
		
		Cursor cursor = db.rawQuery("select * from car_events_table where " + 
				G_KEY_CAR_ID + "=" + carIdForQuery + " AND " + 
				G_KEY_CAR_DATE + "< " + endDate + " AND " + 
				G_KEY_MILEAGE + " <> -1 " +
				" ORDER BY " + G_KEY_MILEAGE + " DESC  LIMIT 1", 
				new String[] {});
		
        if (cursor.moveToNext()) {
        	result = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_MILEAGE));
        }
        
        cursor.close();
        db.close();
        return result;
	}

	/**
	 * Lowest known mileage among current-car events dated from the next UTC midnight on, so later
	 * events on dayTime's own day are excluded; -1 when none. Example: dayTime 131,400,000
	 * searches from 172,800,000.
	 */
	public int getFirstMileageAfter(long dayTime) {
		SQLiteDatabase db = getReadableDatabase();
		int result = -1;

		long carIdForQuery = TalnoRaUtil.getCurrentCarId(appContext);

		//calculate day of event +1 day
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(dayTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, 1);

		Cursor cursor = db.rawQuery("select * from car_events_table where "
				+ G_KEY_CAR_ID + "=" + carIdForQuery +
				" AND " + G_KEY_CAR_DATE + " >= " + cal.getTimeInMillis() +
				" AND " + G_KEY_MILEAGE + " <> -1 " +
				" ORDER BY " + G_KEY_MILEAGE + " ASC  LIMIT 1", new String[]{});

		if (cursor.moveToNext()) {
			result = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_MILEAGE));
		}

		cursor.close();
		db.close();
		return result;
	}

	/**
	 * carId -1 drops the WHERE clause and returns the reminders of every car, ordered by
	 * reminder_date and then _id, both ascending.
	 */
	public ArrayList<CarReminder> queryReminders(long carId) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<CarReminder> result = new ArrayList<CarReminder>();
		
		String carIdStr = carId != -1 ? " where " + G_KEY_CAR_ID + "=" + carId : "";
		
		Cursor cursor = db.rawQuery("select * from car_reminders_table" + carIdStr +
				" ORDER BY " + G_KEY_REMINDER_DATE + " ASC, " + G_KEY_ID + " ASC", 
				new String[] {});
		
        while (cursor.moveToNext()) {
        	result.add(readReminder(cursor));
        }
        cursor.close();
        
        db.close();
        return result;
	}

	/**
	 * id -1 returns null without a query, and a missing row also gives null.
	 */
	public CarReminder getReminderById(long id) {
		SQLiteDatabase db = getReadableDatabase();
		
		if (id != -1) {
			Cursor cursor = db.rawQuery("select * from car_reminders_table where " + G_KEY_ID + "=" + id,
					new String[]{});

			if (cursor.moveToNext()) {
				CarReminder reminder = readReminder(cursor);
				cursor.close();
				return reminder;
			}
			cursor.close();
		}
		
		return null;
	}

	/**
	 * The id string is bound as a query argument; -1 when no reminder has that id.
	 */
	public long getReminderCarId(String reminderId) {
		SQLiteDatabase db = getReadableDatabase();

		long result = -1;
		Cursor cursor = db.rawQuery("select * from car_reminders_table where " +
						G_KEY_ID + "=?",
				new String[]{reminderId});
		if (cursor.moveToNext()) {
			result = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_CAR_ID));
		}
		cursor.close();

		db.close();
		return result;
	}
	
	/**
	 * Counts the reminders of all cars, not only the current one.
	 */
	public int countReminders() {
		SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery("select COUNT(*) from car_reminders_table", new String[] {});

        if (cursor.moveToNext()) {
        	int count = cursor.getInt(0);
        	cursor.close();
        	return count;
        }
        cursor.close();
        
		return 0;
	}

	/**
	 * Shared by insertCarRow and updateCar; _id is never written, and the separate interval
	 * columns keep their defaults on insert and are untouched on update.
	 */
	private ContentValues garageCarValues(GarageCar car) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(G_KEY_IMAGE_URL, car.getImageUrl());
		initialValues.put(G_KEY_NAME, car.getName());
		initialValues.put(G_KEY_BUY_DATE, car.getBuyDate());
		initialValues.put(G_KEY_PLATE_NUMBER, car.getPlateNumber());
		initialValues.put(G_KEY_COMMENT, car.getComment());
		initialValues.put(G_KEY_ATTACHED_FILES, car.getAttachedFilesJson());
		initialValues.put(G_KEY_INTERVALS, car.getIntervalsJson());
		initialValues.put(G_KEY_CAR_ORDER, car.getOrderNumber());
		initialValues.put(G_KEY_VEHICLE_TYPE, car.getVehicleType());
		initialValues.put(G_KEY_VEHICLE_UNITS, car.getVehicleUnits());
		return initialValues;
	}


	/**
	 * Order is car_order, then buy date, then _id, all descending, so the highest order number
	 * lists first. A non-empty filter keeps cars whose name, comment or plate number contains it,
	 * case-insensitively.
	 */
	public ArrayList<GarageCar> queryGarageCars(String filter) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<GarageCar> result = new ArrayList<GarageCar>();
		
		
		Cursor cursor = db.rawQuery("select * from garage_table ORDER BY " + G_KEY_CAR_ORDER + " DESC, " + 
				G_KEY_BUY_DATE + " DESC, " + G_KEY_ID + " DESC", 
				new String[] {});
		
        while (cursor.moveToNext()) {
        	int id = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_ID));
    		
        	String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_IMAGE_URL));
    		String carName = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_NAME));
			long buyDate = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_BUY_DATE));
    		String plateNumber = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_PLATE_NUMBER));
    		String comment = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_COMMENT));
    		String attachedFiles = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_ATTACHED_FILES));
			String intervalsJson = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_INTERVALS));
    		int order = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_CAR_ORDER));
    		String vehicleType = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_VEHICLE_TYPE));
    		String vehicleUnits = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_VEHICLE_UNITS));

    		GarageCar current = new GarageCar(id, imageUrl, carName, buyDate, plateNumber, comment, attachedFiles,
    				intervalsJson, order, vehicleType, vehicleUnits);
        	if (filter == null || filter.isEmpty() || 
        			(carName.toLowerCase().contains(filter.toLowerCase()))
        			|| (comment.toLowerCase().contains(filter.toLowerCase()))
        			|| (plateNumber.toLowerCase().contains(filter.toLowerCase()))) 
    			result.add(current);
        }
        
        cursor.close();
        db.close();
        return result;
	}

	/**
	 * -1 is treated as no car and returns false without a query.
	 */
	public boolean carExists(long carId) {
		SQLiteDatabase db = getReadableDatabase();

		if (carId == -1) {
			return false;
		}

		Cursor cursor = db.rawQuery("select * from garage_table where " +
						G_KEY_ID + "=?",
				new String[]{Long.toString(carId)});
		boolean result = cursor.moveToNext();
		cursor.close();

		db.close();
		return result;
	}

	// falls back to car id 1 when no car has the given name
	public long getCarIdByName(String carName) {
		// The name must match exactly under SQLite's default case-sensitive comparison for =; if
		// several cars share it, the first row SQLite returns wins.
		SQLiteDatabase db = getReadableDatabase();

		long result = 1;
		Cursor cursor = db.rawQuery("select * from garage_table where " +
						G_KEY_NAME + "=?",
				new String[]{carName});
		if (cursor.moveToNext()) {
			result = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_ID));
		}
		cursor.close();

		db.close();
		return result;
	}

	/**
	 * Reads the intervals JSON of the car that is current for the given context; '' when that
	 * car's row is absent.
	 */
	public String getCarIntervals(Context context) {
		SQLiteDatabase db = getReadableDatabase();

		String result = "";
		Cursor cursor = db.rawQuery("select * from garage_table where " +
						G_KEY_ID + "=" + TalnoRaUtil.getCurrentCarId(context),
				new String[]{});
		if (cursor.moveToNext()) {
			result = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_INTERVALS));
		}
		cursor.close();

		db.close();
		return result;
	}

	/**
	 * Highest car_order in the garage, 0 for an empty table; for orders 0, 3 and 1 it returns 3.
	 */
	public int getMaxCarOrder() {
		SQLiteDatabase db = getReadableDatabase();
		int result = 0;

		Cursor cursor = db.rawQuery("select * from garage_table ORDER BY " + G_KEY_CAR_ORDER + " DESC LIMIT 1",
				new String[]{});
		if (cursor.moveToNext()) {
			result = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_CAR_ORDER));
		}

		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Buy date of the current car, or -1 when its row is missing.
	 */
	public long getCarBuyDate(Context context) {
		SQLiteDatabase db = getReadableDatabase();

		long result = -1;
		Cursor cursor = db.rawQuery("select * from garage_table where " +
						G_KEY_ID + "=" + TalnoRaUtil.getCurrentCarId(context),
				new String[]{});
		if (cursor.moveToNext()) {
			result = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_BUY_DATE));
		}
		cursor.close();

		db.close();
		return result;
	}

	/**
	 * Falls back to car when the current car's row is missing; a stored value is returned as it
	 * is.
	 */
	public String getCarVehicleType(Context context) {
		SQLiteDatabase db = getReadableDatabase();

		String result = "car";
		Cursor cursor = db.rawQuery("select * from garage_table where " +
				G_KEY_ID + "=" + TalnoRaUtil.getCurrentCarId(context),
				new String[]{});
		if (cursor.moveToNext()) {
			result = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_VEHICLE_TYPE));
		}
		cursor.close();

		db.close();
		return result;
	}

	/**
	 * An empty result, from the column default or from a missing row, is replaced by
	 * VehicleUnits.getDefaultUnit after the handle is closed, so callers get a concrete unit for
	 * cars saved without one.
	 */
	public String getVehicleUnits(Context context) {
		SQLiteDatabase db = getReadableDatabase();

		String result = "";
		Cursor cursor = db.rawQuery("select * from garage_table where " +
						G_KEY_ID + "=" + TalnoRaUtil.getCurrentCarId(context),
				new String[]{});
		if (cursor.moveToNext()) {
			result = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_VEHICLE_UNITS));
		}
		cursor.close();

		db.close();
		if (result.isEmpty()) {
			result = VehicleUnits.getDefaultUnit(context);
		}

		return result;
	}

	/**
	 * '' when the current car's row is missing.
	 */
	public String getCarName(Context context) {
		SQLiteDatabase db = getReadableDatabase();

		String result = "";
		Cursor cursor = db.rawQuery("select * from garage_table where " +
						G_KEY_ID + "=" + TalnoRaUtil.getCurrentCarId(context),
				new String[]{});
		if (cursor.moveToNext()) {
			result = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_NAME));
		}
		cursor.close();

		db.close();
		return result;
	}

	/**
	 * carId -1 returns '' without a query, as does an id with no row.
	 */
	public String getCarNameById(long carId) {
		SQLiteDatabase db = getReadableDatabase();

		if (carId != -1) {
			String result = "";
			Cursor cursor = db.rawQuery("select * from garage_table where " +
							G_KEY_ID + "=" + carId,
					new String[]{});
			if (cursor.moveToNext()) {
				result = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_NAME));
			}
			cursor.close();

			db.close();
			return result;
		}
		
		return "";
	}

	/**
	 * -1 when the widget has no row; saveWidget relies on that to choose between insert and
	 * update.
	 */
	public long getWidgetCarId(int widgetId) {
		SQLiteDatabase db = getReadableDatabase();

		long result = -1;
		Cursor cursor = db.rawQuery("select * from widgets_config_table where " +
						G_KEY_WIDGET_ID + "=?",
				new String[]{Integer.toString(widgetId)});
		if (cursor.moveToNext()) {
			result = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_CAR_ID));
		}
		cursor.close();

		db.close();
		return result;
	}

	/**
	 * Fuel type of the current car's latest fuel event, the higher _id winning between events on
	 * the same date; '' when there is none.
	 */
	public String getLastFuelType() {
		SQLiteDatabase db = getReadableDatabase();

		String result = "";
		Cursor cursor = db.rawQuery("select * from car_events_table where " +
						G_KEY_CAR_ID + "=" + TalnoRaUtil.getCurrentCarId(appContext) +
						" AND " + G_KEY_TYPE + " = 'fuel'" +
						" ORDER BY " + G_KEY_CAR_DATE + " DESC, " + G_KEY_ID + " DESC " +
						" LIMIT 1",
				new String[]{});
		if (cursor.moveToNext()) {
			result = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_FUEL_TYPE));
		}
		cursor.close();

		db.close();
		return result;
	}

	/**
	 * Returns the row with the highest _id, or null when the table is empty; saveNote keeps a
	 * single row, so this is normally the only note.
	 */
	public Note getNote() {
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("select * from notes_table ORDER BY " + G_KEY_ID + " DESC", new String[] {});

        if (cursor.moveToNext()) {
        	int id = cursor.getInt(cursor.getColumnIndexOrThrow(G_KEY_ID));
    		
        	String text = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_NOTES));
    		String attachedFiles = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_ATTACHED_FILES));

    		cursor.close();
    		db.close();
    		return new Note(id, text, attachedFiles);
        }
        
        cursor.close();
        db.close();
		return null;

	}
	
	private ContentValues noteValues(Note note) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(G_KEY_NOTES, note.getText());
		initialValues.put(G_KEY_ATTACHED_FILES, note.getAttachedFiles());
		
		return initialValues;
	}

	/**
	 * Writes only car_order, one update per car keyed by getDbId; other garage columns stay as
	 * they are, and an empty list changes nothing.
	 */
	public void updateCarOrder(ArrayList<GarageCar> cars) {
        SQLiteDatabase db = getWritableDatabase();
		
		for (GarageCar car : cars) {
			ContentValues values = new ContentValues();
			values.put(G_KEY_CAR_ORDER, car.getOrderNumber());

			db.update("garage_table", values, G_KEY_ID + " = ?", new String[] { String.valueOf(car.getDbId()) });
		}
		
		db.close();
	}

	/**
	 * Rewrites every column that garageCarValues produces, car_order included, on the row given by
	 * rowId.
	 */
	public void updateCar(long rowId, GarageCar car) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = garageCarValues(car);
		
		db.update("garage_table", values, G_KEY_ID + " = ?", 
				new String[] {String.valueOf(rowId)});
		db.close();
		
	}
	
	/**
	 * Uses the caller's handle and leaves it open for the caller to close.
	 */
	public long insertNote(Note note, SQLiteDatabase db) {
		ContentValues initialValues = noteValues(note);

		long result = db.insert("notes_table", null, initialValues);
		return result;
		
	}

	/**
	 * Unlike insertNote, this closes the handle it is given.
	 */
	public void updateNote(Note note, long noteId, SQLiteDatabase db) {
		ContentValues values = noteValues(note);
		
		db.update("notes_table", values, G_KEY_ID + " = ?", 
				new String[] {String.valueOf(noteId)});
		db.close();
	}

	// only one note is kept: inserts it if none exists, otherwise updates the latest one
	public void saveNote(Note note) {
		// getNote runs first with its own handle, which it closes before the writable handle here
		// is opened.
		Note existingNote = getNote();
		SQLiteDatabase db = getWritableDatabase();

		if (existingNote == null) {
			insertNote(note, db);
		} else {
			updateNote(note, existingNote.getId(), db);
		}

		db.close();
	}
	
	/**
	 * Returns the new car's row id, or -1 when the insert fails; the order number and other values
	 * come from the GarageCar as given.
	 */
	public long insertCar(GarageCar car) {
		SQLiteDatabase db = getWritableDatabase();

		long result = insertCarRow(car, db);
		
		db.close();
		return result;
	}

	/**
	 * Leaves the handle open, so it also works inside onCreate with the handle SQLiteOpenHelper
	 * provides.
	 */
	public long insertCarRow(GarageCar car, SQLiteDatabase db) {
		ContentValues initialValues = garageCarValues(car);
		
		long result = db.insert("garage_table", null, initialValues);
		return result;
	}

	/**
	 * Deletes by getDbId of any GeneralInfo, so the object passed must carry a car_events_table
	 * id.
	 */
	public void deleteEvent(GeneralInfo event) {
		SQLiteDatabase db = getWritableDatabase();
		String sqlQuery = "delete from car_events_table where " + G_KEY_ID + "=" + event.getDbId();
		db.execSQL(sqlQuery);
		
		db.close();
	}

	public void deleteReminder(CarReminder carReminder) {
		SQLiteDatabase db = getWritableDatabase();
		String sqlQuery = "delete from car_reminders_table where " + G_KEY_ID + "=" + carReminder.getDbId();
		db.execSQL(sqlQuery);

		db.close();
	}

	/**
	 * Writes the exact status string that getLastBackupDate filters on.
	 */
	public long insertSuccessBackup(long backupDate) {
		return insertBackupInfo(backupDate, "SUCCESS");
	}

	/**
	 * Latest successful backup date, or -1 when none is logged; rows with other statuses are
	 * ignored.
	 */
	public long getLastBackupDate() {
		SQLiteDatabase db = getReadableDatabase();

		long result = -1;
		Cursor cursor = db.rawQuery("select * from backup_info_table where " +
						G_KEY_BACKUP_INFO_STATUS + "='SUCCESS'" +
						" ORDER BY " + G_KEY_BACKUP_INFO_DATE + " DESC LIMIT 1",
				new String[]{});
		if (cursor.moveToNext()) {
			result = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_BACKUP_INFO_DATE));
		}
		cursor.close();

		db.close();
		return result;
		
	}

	/**
	 * Gathers into one set every file name or url the rows reference: JSON arrays from
	 * attached_files of events, cars and notes, and single values from event and reminder custom
	 * category urls and car images. Null and empty values are skipped, and duplicates collapse in
	 * the set. A malformed attached_files value stops the scan with JSONException.
	 */
	public HashSet<String> getFilesInUse() throws JSONException {
		SQLiteDatabase db = getReadableDatabase();

		HashSet<String> result = new HashSet<>();

		Cursor cursor = db.rawQuery("select " + G_KEY_ATTACHED_FILES +
						" from car_events_table",
				new String[]{});
		while (cursor.moveToNext()) {
			addJsonStrings(cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_ATTACHED_FILES)), result);
		}

		cursor.close();
		cursor = db.rawQuery("select " + G_KEY_CUSTOM_CATEGORY_URL +
						" from car_events_table",
				new String[]{});
		while (cursor.moveToNext()) {
			String value = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_CUSTOM_CATEGORY_URL));
			if (value != null && !value.isEmpty()) {
				result.add(value);
			}
		}

		cursor.close();
		cursor = db.rawQuery("select " + G_KEY_ATTACHED_FILES +
						" from garage_table",
				new String[]{});
		while (cursor.moveToNext()) {
			addJsonStrings(cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_ATTACHED_FILES)), result);
		}

		cursor.close();
		cursor = db.rawQuery("select " + G_KEY_IMAGE_URL +
						" from garage_table",
				new String[]{});
		while (cursor.moveToNext()) {
			String value = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_IMAGE_URL));
			if (value != null && !value.isEmpty()) {
				result.add(value);
			}
		}

		cursor.close();
		cursor = db.rawQuery("select " + G_KEY_ATTACHED_FILES +
						" from notes_table",
				new String[]{});
		while (cursor.moveToNext()) {
			addJsonStrings(cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_ATTACHED_FILES)), result);
		}

		//backups table - no data

		cursor.close();
		cursor = db.rawQuery("select " + G_KEY_REMINDER_CUSTOM_CATEG_URL +
						" from car_reminders_table",
				new String[]{});
		while (cursor.moveToNext()) {
			String value = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_REMINDER_CUSTOM_CATEG_URL));
			if (value != null && !value.isEmpty()) {
				result.add(value);
			}
		}

		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Example: ["a.jpg","b.pdf"] adds a.jpg and b.pdf, while null or '' adds nothing. Text that is
	 * not a JSON array throws JSONException.
	 */
	private void addJsonStrings(String jsonString, HashSet<String> result) throws JSONException {
		if (jsonString == null || jsonString.isEmpty())
			return;

		JSONArray json = new JSONArray(jsonString);
		for (int i = 0; i < json.length(); i++) {
			result.add(json.getString(i));
		}
	}

	/**
	 * Writes every row to the private file tableName.json, replacing an earlier one, as a JSON
	 * array with one object per line: [ opens the first line, a comma and newline join rows, and ]
	 * follows the last object. Every value is written as a string, and NULL becomes '', which
	 * importTable then stores as an empty string rather than NULL. Returns the file's path.
	 */
	public File exportTable(String tableName, Context context) throws IOException, JSONException {
        SQLiteDatabase db = getReadableDatabase();

        String fileName = tableName + ".json";
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

        Cursor cursor = db.rawQuery("SELECT  * FROM " + tableName,null);
        boolean isFirstRow = true;
        fos.write("[".getBytes(Charset.forName("UTF-8")));
        while (cursor.moveToNext()) {
            if (isFirstRow) {
                isFirstRow = false;
            } else {
                fos.write(",\n".getBytes(Charset.forName("UTF-8")));
            }

            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();

            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {
                    if (cursor.getString(i) != null) {
                        rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                    } else {
                        rowObject.put(cursor.getColumnName(i), "");
                    }
                }
            }

            // JSONObject.toString escapes line breaks inside values, so each row stays on one
            // physical line, which importTable's line-by-line reading needs.
            fos.write(rowObject.toString().getBytes(Charset.forName("UTF-8")));
        }
        fos.write("]".getBytes(Charset.forName("UTF-8")));

        cursor.close();
        db.close();
        fos.close();

        return context.getFileStreamPath(fileName);
    }

    /**
     * Empties the table first, then inserts one row per input line, using the JSON keys as column
     * names, _id included, so ids from the export are kept. All values are put as strings, and
     * SQLite's column affinity turns numeric text back into numbers in INTEGER and REAL columns.
     */
    public void importTable(String tableName, InputStream inputStream) throws IOException, JSONException {
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "delete from " + tableName;
        db.execSQL(sqlQuery);

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = br.readLine()) != null) {
            // each line holds one row object of the exported JSON array
            line = line.replaceAll("^\\[","");
            // An empty table's export is the single line [], which these strips reduce to '' so
            // the check below skips it.
            line = line.replaceAll("\\]$","");
			line = line.replaceAll(", $","");
			if (line.isEmpty()) {
				continue;
			}
            JSONObject jsonObject = new JSONObject(line);

            ContentValues values = new ContentValues();
            Iterator<String> keys = jsonObject.keys();

            while( keys.hasNext() ){
                String key = keys.next();
                values.put(key,jsonObject.getString(key));
            }

            db.insert(tableName, null, values);
        }
        db.close();
    }

    /**
     * Picks the current car's most recent event at exactly this mileage. A non-empty name gives
     * event_at_mileage with the name in quotes, an unnamed fuel event gives fuel_event_at_mileage,
     * and any other unnamed event gives event_at_mileage with an empty name; without a match the
     * no_event_at_mileage text is returned. Strings and formatting use the context argument, the
     * car id uses appContext.
     */
    public String describeEventAtMileage(Context context, int mileage) {
		SQLiteDatabase db = getReadableDatabase();

		String result = context.getString(StringRes.no_event_at_mileage);
		Cursor cursor = db.rawQuery("select * from car_events_table where " +
						G_KEY_CAR_ID + "=" + TalnoRaUtil.getCurrentCarId(appContext) +
						" AND " + G_KEY_MILEAGE + "=" + mileage +
						" ORDER BY " + G_KEY_CAR_DATE + " DESC LIMIT 1",
				new String[]{});
		if (cursor.moveToNext()) {
			long time = cursor.getLong(cursor.getColumnIndexOrThrow(G_KEY_CAR_DATE));
			String title = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_NAME));
			String type = cursor.getString(cursor.getColumnIndexOrThrow(G_KEY_TYPE));

			if (!title.isEmpty()) {
				result = context.getString(StringRes.event_at_mileage, " '" + title + "'", GeneralInfo.formatDate(time, context),
						GeneralInfo.formatQuantity(mileage, context, null, true));
			}else if (type.equals("fuel")) {
				result = context.getString(StringRes.fuel_event_at_mileage, GeneralInfo.formatDate(time, context),
						GeneralInfo.formatQuantity(mileage, context, null, true));
			} else {
				result = context.getString(StringRes.event_at_mileage, "", GeneralInfo.formatDate(time, context),
						GeneralInfo.formatQuantity(mileage, context, null, true));
			}

		}
		cursor.close();

		db.close();
		return result;

	}

	/**
	 * Looks up the id across all cars; null when no row has it or its type is one readEvent
	 * doesn't know.
	 */
	public BasicCarEventInfo getEventById(long eventId) {
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("select * from car_events_table where _id=" + eventId,
				new String[]{});

		if (cursor.moveToNext()) {
			BasicCarEventInfo event = readEvent(cursor);
			cursor.close();
			return event;
		}
		cursor.close();

		return null;
	}

	// The names the callers use for the members above.
	public long getCarsCount() {
		// Counts by loading every car through queryGarageCars with no filter, which builds a
		// GarageCar per row.
		return queryGarageCars(null).size();
	}

	public void importTableFromJson(String tableName, InputStream inputStream) throws IOException, JSONException {
		// Closes the stream once importTable returns or throws; try-with-resources accepts the
		// existing effectively final parameter here.
		try (inputStream) {
			importTable(tableName, inputStream);
		}
	}
}
