package app.export;

import android.content.Context;

import app.model.CostBucket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.StringRes;

/**
 * Generates the date periods and column labels to be represented in the report diagram.
 */
public class DatePeriods {

    //First date position in current diagram
    private long periodStart;
    //Final date position (end of current diagram)
    private long periodEnd;
    //First record concerning selected car
    private long startDate;
    private final long today;
    private long firstEventDate;

    public DatePeriods(long startDate, long today, long firstEventDate) {
        this.startDate = startDate;
        this.today = today;
        this.firstEventDate = firstEventDate;
    }

    //Given a year, returns the start date's day and month at midnight in the specified year
    //If there is no start date, the function returns -1
    private long millisInYear(int year){
        Calendar res;
        if (startDate == -1 )
            return -1;

        res = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        res.setTime(new Date(startDate));
        res.set(Calendar.HOUR_OF_DAY, 0);
        res.set(Calendar.MINUTE, 0);
        res.set(Calendar.SECOND, 0);
        res.set(Calendar.MILLISECOND, 0);
        res.set(Calendar.YEAR, year);

        return res.getTimeInMillis();
    }
    /**
     * Given a date in milliseconds it extracts the year
     * @param date date in milliseconds, or -1
     * @return year, or -1 if the date is -1
     */
    private int getYear(long date){
        Calendar res;
        if (date == -1)
            return -1;
        res = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        res.setTime(new Date(date));
        return res.get(Calendar.YEAR);
    }

    //Given a year, returns a date that is set to the first millisecond of January 1st of the specified year
    private long jan1Millis(int year) {
        // All fields are overwritten, so only the year argument affects the result.
        Calendar res = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        res.setTime(new Date(today));
        res.set(Calendar.HOUR_OF_DAY, 0);
        res.set(Calendar.MINUTE, 0);
        res.set(Calendar.SECOND, 0);
        res.set(Calendar.MILLISECOND, 0);
        res.set(Calendar.DATE, 1);
        res.set(Calendar.MONTH, Calendar.JANUARY);
        res.set(Calendar.YEAR, year);
        return res.getTimeInMillis();
    }

    //Returns the number of years between the car's start date and today, counting the current
    //year only once today is past the start date's anniversary. Never negative.
    private int yearsSinceStart()
    {
        int years, todayYear, startDateYear;
        long anniversary;

        todayYear = getYear(today);
        startDateYear = getYear(startDate);
        //millisInYear provides the start date's anniversary in the respective year
        anniversary = millisInYear(todayYear);
        // Example: start 2020-06-15 and today 2023-07-01 give 3, and because today is past
        // 2023-06-15 the result is 4.
        years = todayYear - startDateYear; //If todayYear = startDateYear then years=0 etc.
        if (today > anniversary)
            years++;
        if (years<0)
            years=0;

        return years;
    }

    //Receives the selected period and performs the necessary calculation about period start
    public void applySelection(final String selected, boolean showYearly, Context context)
    {
        periodStart = -1;
        periodEnd = -1;
        int todayYear, selectedYear;
        long todayYearTmp;
        //Current period or 'All time'
        if (selected.equals(context.getString(StringRes.periodCurrent)) || selected.equals(context.getString(StringRes.periodAllTime))) {
            //If showYearly, then calculate the starting and the ending date (start date anniversaries of two subsequent years)
            if (showYearly) {
                todayYear = getYear(today);
                todayYearTmp = millisInYear(todayYear);
                // At exactly the anniversary's midnight, today still belongs to the previous year
                // of ownership, because the comparison is > and not >=.
                if (today>todayYearTmp) {
                    periodEnd = millisInYear(todayYear + 1);
                    periodStart = millisInYear(todayYear);
                }
                else {
                    periodEnd = millisInYear(todayYear);
                    periodStart = millisInYear(todayYear - 1);
                }
                if (selected.equals(context.getString(StringRes.periodAllTime))) {
                    periodStart = startDate;
                }
            } else { //!showYearly
                // The end is exclusive: Jan 1 of next year covers the whole current year.
                periodEnd = jan1Millis(getYear(today) + 1);
                //'All time' has no starting date, otherwise start at January 1st of the current year
                if(selected.equals(context.getString(StringRes.periodAllTime)))
                    periodStart = -1;
                else
                    periodStart = jan1Millis(getYear(today));
            }
        } else //!All Time
        {
            //if option == '<number> <label>'
            Pattern p = Pattern.compile("^(\\d+) ");
            Matcher m = p.matcher(selected);
            if (m.find()) {
                todayYear = getYear(today);
                todayYearTmp = millisInYear(todayYear);
                // Converts an ownership-year label into years back from the current one. With the
                // example above (4), label 2 gives 2, which yields 2021-06-15 to 2022-06-15.
                selectedYear = yearsSinceStart() - Integer.parseInt(m.group(1));
                if (today > todayYearTmp) {
                    periodEnd = millisInYear(todayYear + 1 - selectedYear);
                    periodStart = millisInYear(todayYear - selectedYear);

                } else {
                    periodEnd = millisInYear(todayYear - selectedYear);
                    periodStart = millisInYear(todayYear - 1 - selectedYear);
                }
            } else
            {
                //if option == [number] of 'year'
                p = Pattern.compile("^(\\d+)$");
                m = p.matcher(selected);
                if (m.find()) {
                    selectedYear = Integer.parseInt(m.group(1));

                    periodEnd = jan1Millis(selectedYear + 1);
                    periodStart = jan1Millis(selectedYear);
                }
            }
        }
    }

    /**
     * Given the proper query results periodStart and periodEnd builds buckets for each column in the
     * diagram and returns the buckets.
     */
    public ArrayList<CostBucket> buildPeriods(long periodS, long periodE,
                                              boolean showYearly, boolean firstPeriod) {
        ArrayList<CostBucket> periods = new ArrayList<>();

        // A missing start falls back to firstEventDate. If that is also -1, no buckets are produced.
        if (periodS == -1) {
            if (firstEventDate == -1)
                return periods;
            periodS = firstEventDate;
        }
        if (periodE == -1)
            periodE = today;

        Calendar begin = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        begin.setTime(new Date(periodS));
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);

        if (showYearly) {
            if (!firstPeriod) {
                begin.set(Calendar.MONTH, Calendar.JANUARY);
                begin.set(Calendar.DATE, 1);
            }
        } else {
            // Monthly buckets start on the 1st. Yearly buckets snap to Jan 1 unless this is the
            // first period, which keeps the start's own day.
            begin.set(Calendar.DAY_OF_MONTH, 1);
        }

        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.setTime(new Date(periodE));
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        if (showYearly) {
            if (!firstPeriod) {
                // An end on Jan 1 stays, so that year is excluded. Any other day rounds up:
                // 2023-05-10 and 2023-01-15 become 2024-01-01.
                if (end.get(Calendar.MONTH) != Calendar.JANUARY || end.get(Calendar.DATE) != 1) {
                    end.set(Calendar.MONTH, Calendar.JANUARY);
                    end.add(Calendar.YEAR, 1);
                }
                end.set(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            // Rounds up to the next 1st so the end is exclusive: 2023-03-17 to 2023-07-05 becomes
            // Mar 1 to Aug 1, five buckets.
            if (end.get(Calendar.DATE) != 1) {
                end.set(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.MONTH, 1);
            }
        }

        while (begin.getTimeInMillis() < end.getTimeInMillis()) {
            periods.add(new CostBucket(begin.getTimeInMillis()));
            if (showYearly) {
                begin.add(Calendar.YEAR, 1);
            } else {
                begin.add(Calendar.MONTH, 1);
            }
        }

        // Only the 15 most recent buckets are kept.
        if (periods.size() > 15) {
            //Just keep the last 15 buckets
            ArrayList<CostBucket> res = new ArrayList<>(periods.subList(periods.size() -
                            15, periods.size()));
            return res;
        }

        return periods;
    }

    /**
     * Builds a list of labels for each column of the diagram bases on the mode
     * and the date boundaries. Returns the list of the labels.
     *
     * @param showYearly whether the labels count the years since the car's start date
     * @return column labels as an array list of strings, containing either the counted years
     * since the start date or the calendar years before the current one
     */
    public ArrayList<String> buildLabels(boolean showYearly, Context context)
    {
        int maxNumberOfRecords = 0;
        int yearSpan, todayY, startD, latestD;
        long startJan1;

        ArrayList<String> listOfLabels = new ArrayList<>();

        if (showYearly) {
            maxNumberOfRecords = yearsSinceStart();
            //Offset between the start date's year and the latest date's year
            startD = getYear(startDate);
            // Counts ownership years up to the one holding firstEventDate. Start 2020-06-15,
            // firstEventDate 2021-08-01 and yearsSinceStart 4 give yearSpan 1, maxNumberOfRecords 2,
            // and labels 3 then 2.
            if (firstEventDate > startDate) {
                latestD = getYear(firstEventDate);
                yearSpan = latestD - startD - 1;
                startJan1 = millisInYear(latestD);
                //The latest date's year only counts once it is past the start date's anniversary
                if (firstEventDate > startJan1) {
                    yearSpan = yearSpan + 1;
                }
                if (yearSpan < 0)
                    yearSpan = 0;
            } else {
                yearSpan = 0;
            }
            maxNumberOfRecords = maxNumberOfRecords - yearSpan - 1;
            if (maxNumberOfRecords < 0 || firstEventDate == -1)
                maxNumberOfRecords = 0;
            //Insert labels counting down from the number of years elapsed minus one,
            //maxNumberOfRecords labels in total
            int newestYear = yearsSinceStart() - 1;
            for (int row = newestYear; row > newestYear - maxNumberOfRecords; row--) {
                listOfLabels.add(row + " " + context.getString(StringRes.yearLabelSuffix));
            }
        } else {
            todayY = getYear(today);
            latestD = getYear(firstEventDate);
            // Today in 2023 with firstEventDate in 2020 gives the labels "2022", "2021", "2020". The
            // current year never gets a label.
            yearSpan = todayY - latestD;
            if (latestD == -1) {
                yearSpan = 0;
            }
            //Insert one label per calendar year, counting down from the year before the current one
            for (int row = 0; row < yearSpan; row++) {
                listOfLabels.add( Integer.toString(todayY - row - 1));
            }
        }
        return listOfLabels;
    }

    public long getToday() {
        return today;
    }

    /**
     * Shift a calendar month by one month, returns the time in milliseconds
     * @param date corresponding to a date
     * @param forward or backwards
     * @return date in milliseconds shifted by one month
     */
    public long shiftMonth(long date, boolean forward) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(new Date(date));
        if (forward)
            c.add(Calendar.MONTH, 1);
        else
            c.add(Calendar.MONTH, -1);
        return c.getTimeInMillis();
    }

    /**
     * Shift a calendar year by one year, returns the time in milliseconds
     * @param date corresponding to a date
     * @param forward or backwards
     * @return date in milliseconds shifted by one year
     */
    public long shiftYear(long date, boolean forward) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(new Date(date));
        if (forward)
            c.add(Calendar.YEAR, 1);
        else
            c.add(Calendar.YEAR, -1);
        return c.getTimeInMillis();
    }

    public long getPeriodEnd() {
        return periodEnd;
    }

    public long getPeriodStart() {
        return periodStart;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setFirstEventDate(long firstEventDate) {
        this.firstEventDate = firstEventDate;
    }
}
