/*
 * Wraps each paper key in a new CarInfo, in the order of paperKeys, and returns a fresh list on
 * every call.
 */
package app.garage;

import android.content.Context;

import app.talnora.model.CarInfo;

import java.util.ArrayList;

public class PaperTypes {
    public static final String [] paperKeys = {
            "paper_fine", "paper_parking", "paper_osago", "paper_diag_karta", "paper_tax", "paper_kasko", "paper_register", "paper_general"
    };

    public static ArrayList<CarInfo> createPaperTypes(Context context) {
        ArrayList<CarInfo> paperTypes = new ArrayList<>();

        for (String paperKey : paperKeys) {
            paperTypes.add(new CarInfo(paperKey, context));
        }

        return paperTypes;
    }
}
