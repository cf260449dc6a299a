package com.torsavex.android.carapps.talnora;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.talnora.util.TalnoRaUtil;

/**
 * A preference holding a date as a decimal string of epoch milliseconds. SettingsFragment picks
 * the date with a MaterialDatePicker instead of a dialog.
 */
public class DatePreference extends DialogPreference {
    private String value;

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        persistString(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedString((String) defaultValue);
    }

    /** Shows the stored date, or nothing while none is set. */
    public static final class DefaultValueProvider implements SummaryProvider<DatePreference> {
        private static DefaultValueProvider instance;

        public static DefaultValueProvider getInstance() {
            if (instance == null) {
                instance = new DefaultValueProvider();
            }
            return instance;
        }

        @Override
        public CharSequence provideSummary(DatePreference preference) {
            String value = preference.getValue();
            return value == null ? "" : TalnoRaUtil.formatDate(preference.getContext(), Long.parseLong(value));
        }
    }
}
