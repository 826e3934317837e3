/*
 * Shows a month calendar for the notifications of one category, marks every day that has a
 * dateCalendar value, and shows a list fragment of matching notifications below it. onCreate sets
 * up the Caldroid fragment and its listener, then starts a background query of the notifications
 * provider. When that query finds rows, onPostExecute parses each date, colours its cell, fills
 * dateCalendarMapFromUi, jumps to the nearest upcoming event and builds the list. After that, date
 * taps, month changes and onResume store a filter value in lastDateCalendar and rebuild the list
 * through updateCalendarListFragment.
 */
package net.welnetix.core.v2.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v1.commons.model.NotificationFilter;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.util.Util;

public class CalendarioActivity extends FragmentActivity {

    /**
     * Stays true until the background load finds at least one row, so onResume does not build the
     * list before the first load; if the load finds nothing or fails, it never turns false.
     */
    private boolean flagFirstLoad = true;

    private Categoria categoria;
    private int catId;

    private CalendarioEventosCustomFragment caldroidFragment;

    /**
     * Keys are day dates at local midnight and values are the raw dateCalendar strings from the
     * provider; onSelectDate only finds a value when the Date it receives equals one of these
     * keys.
     */
    private Map<Date, String> dateCalendarMapFromUi;

    private String lastDateCalendar; //si es null se muestran todas las fechas, sino fecha exacta o patrón LIKE del mes

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getCalendarioActivityLayoutResId(this));

        lastDateCalendar = null;

        // Falls back to category id 0 when the extra is absent.
        catId = getIntent().getIntExtra("com.welnetix.puublix2.extra.category_id", 0);
        categoria = Util.getCfg(this).categoryMapById.get(catId);

        // Setup caldroid fragment
        caldroidFragment = new CalendarioEventosCustomFragment();

        // Setup arguments

        // If Activity is created after rotation
        if (savedInstanceState != null) {
            // Reads the state written by onSaveInstanceState; the key must stay identical in both
            // places.
            caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        } else { // If activity is created from fresh
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based while these arguments take a 1-based month, so January
            // (0) is passed as 1.
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("sixWeeksInCalendar", true);
            args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
            caldroidFragment.setArguments(args);
        }

        dateCalendarMapFromUi = new HashMap<Date, String>();

        // Attach to the created fragment in the xml
        FragmentTransaction t = this.getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.calendar, caldroidFragment);
        t.commit();

        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                    // For a marked day this yields the stored string, so the list filter becomes
                    // an exact LIKE match on it.
                    String dateCalendar = dateCalendarMapFromUi.get(date);

                    // For an unmarked day the filter value becomes seconds since the epoch, e.g. a
                    // Date of 86400000 ms gives "86400".
                    if (dateCalendar == null)
                        dateCalendar = Long.toString(date.getTime() / 1000);

                    lastDateCalendar = dateCalendar;
                    updateCalendarListFragment();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Builds a prefix pattern: month 3 gives "<year>-03%" and month 11 gives
                // "<year>-11%". The padding keeps it matching zero-padded year-month-day strings.
                String monthLikePattern = "" + year + "-";
                if (month<10)
                    monthLikePattern += "0";
                monthLikePattern += month + "%";

                lastDateCalendar = monthLikePattern;

                // Rebuilds only when a list fragment already exists, so a month change before the
                // first load ends creates no list.
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.listCalendar);
                if (frag != null) {
                    // the list is already shown, so it can be refreshed
                    updateCalendarListFragment();
                }
            }

            @Override
            public void onLongClickDate(Date date, View view) {
            }

            @Override
            public void onCaldroidViewCreated() {
            }

        };

        // Setup Caldroid
        caldroidFragment.setCaldroidListener(listener);

        // Started after the listener is set, because onPostExecute moves and redraws the same
        // caldroidFragment.
        new LoadNotificationsInCalendarTask().execute();
    }

    /**
     * Builds a new list fragment on every call and replaces the previous one in R.id.listCalendar.
     * A null lastDateCalendar selects every dated notification of the category, with empty strings
     * excluded. Any other value is used as a LIKE argument, so a value with no wildcard matches
     * one exact date. Both branches sort by date, then by _id.
     */
    private void updateCalendarListFragment() {
        NotificationFilter filter;

        if (lastDateCalendar == null) {
            filter = new NotificationFilter();
            filter.setSelection("id_category = ? and dateCalendar is not null and dateCalendar <> ?");
            // The cast throws ClassCastException if "idCategory" does not hold an Integer, and
            // toString fails if it is missing.
            filter.setSelectionArgs(new String[]{((Integer)(categoria.extraData.get("idCategory"))).toString(), ""});
            filter.setSortOrder("dateCalendar, _id asc");
        } else {
            filter = new NotificationFilter();
            filter.setSelection("id_category = ? and dateCalendar LIKE ?");
            filter.setSelectionArgs(new String[]{((Integer)(categoria.extraData.get("idCategory"))).toString(), lastDateCalendar});
            filter.setSortOrder("dateCalendar, _id asc");
        }

        Fragment currentFragment = new CalendarioNotificationsListFragment(filter);

        Bundle b = new Bundle();
        b.putInt("com.welnetix.puublix2.extra.category_id", catId);
        currentFragment.setArguments(b);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.listCalendar, currentFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, when the load is still pending. Later resumes
        // rebuild the list so it shows changes made while the activity was away.
        if (!flagFirstLoad)
            updateCalendarListFragment();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        Utils.vibrate(this);
        finish();
        // Called after finish so the close animation replaces the default exit transition.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (caldroidFragment != null) {
            // Written under the same key that onCreate restores from after rotation.
            caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
    }

    private class LoadNotificationsInCalendarTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The task returns one of these status codes, not a count.
         */
        private final int LOAD_TASK_INTERNAL_ERROR = -1;
        private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
        private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;

        private List<Notification> mNotificationsList;

        @Override
        protected void onPreExecute() {
            mNotificationsList = new ArrayList<Notification>();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer loadResult = LOAD_TASK_NO_NOTIFICATIONS;
            // Columns are read by name through getColumnIndex, so the order here is not relied on.
            String[] projection = new String[] { "_id", // 0
                    "version", // 1
                    "id_category", // 2
                    "created_at", // 3
                    "start_date", // 4
                    "end_date", // 5
                    "cover_image", // 6
                    "title", // 7
                    "description", // 8
                    "dateCalendar", // 9
                    "is_new" // 10
                };

            Cursor cursor = null;
            try {
                NotificationFilter allNotificationsInCalendarFilter = new NotificationFilter();
                allNotificationsInCalendarFilter.setSelection("id_category = ? and dateCalendar is not null and dateCalendar <> ?");
                allNotificationsInCalendarFilter.setSelectionArgs(new String[]{((Integer)(categoria.extraData.get("idCategory"))).toString(), ""});
                // Ascending order matters: onPostExecute treats the first entry on or after today
                // as the nearest event. That holds as long as the stored strings sort like
                // zero-padded dates.
                allNotificationsInCalendarFilter.setSortOrder("dateCalendar asc");

                cursor = getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, projection,
                        allNotificationsInCalendarFilter.getSelection(), allNotificationsInCalendarFilter.getSelectionArgs(),
                        allNotificationsInCalendarFilter.getSortOrder());

                if (cursor != null) {
                    // Any row at all gives FOUND. The loop below still runs when the count is 0,
                    // but it adds nothing.
                    loadResult = cursor.getCount() > 0 ? LOAD_TASK_FOUND_NOTIFICATIONS : LOAD_TASK_NO_NOTIFICATIONS;

                    while (cursor.moveToNext()) {
                        Notification notification = new Notification();
                        notification.set_id(cursor.getString(cursor
                                .getColumnIndex("_id")));
                        notification.setVersionCode(cursor.getInt(cursor
                                .getColumnIndex("version")));
                        notification
                                .setCategory(cursor.getInt(cursor
                                        .getColumnIndex("id_category")));
                        notification.setCreationDate(cursor.getLong(cursor
                                .getColumnIndex("created_at")));
                        notification.setStartDate(cursor.getLong(cursor
                                .getColumnIndex("start_date")));
                        notification.setEndDate(cursor.getLong(cursor
                                .getColumnIndex("end_date")));
                        notification.setCoverImage(cursor.getString(cursor
                                .getColumnIndex("cover_image")));
                        notification.setTitle(cursor.getString(cursor
                                .getColumnIndex("title")));
                        notification.setDescription(cursor.getString(cursor
                                .getColumnIndex("description")));
                        notification.setDateCalendar(cursor.getString(cursor
                                .getColumnIndex("dateCalendar")));
                        // Any positive is_new value counts as new.
                        notification.isNew(cursor.getInt(cursor
                                .getColumnIndex("is_new")) > 0);

                        mNotificationsList.add(notification);
                    }

                    cursor.close();
                } else {
                    loadResult = LOAD_TASK_NO_NOTIFICATIONS;
                }
            } catch (Exception e) {
                Debug.LogError(e);
                loadResult = LOAD_TASK_INTERNAL_ERROR;
            }

            return loadResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // For NO_NOTIFICATIONS or INTERNAL_ERROR nothing happens: no date is marked,
            // flagFirstLoad stays true and no list is built.
            if (result == LOAD_TASK_FOUND_NOTIFICATIONS) {

                //hay que calcular cuál es el evento más próximo a hoy para ir ahí.
                caldroidFragment.setTextColorForDates(new HashMap<Date,Integer >());
                // Cleared so that dates from an earlier load cannot remain tappable as exact
                // matches.
                dateCalendarMapFromUi.clear();
                Calendar cal = Calendar.getInstance();
                Date hoy = new Date();
                cal.setTime(hoy);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // Midnight of today in local time. An event dated today therefore compares as not
                // past.
                long todayTime = cal.getTime().getTime();
                Date proximoEvento = null;

                for (Notification notification: mNotificationsList) {
                    // Clearing resets all fields, so set(y, m, d) below leaves the time at
                    // midnight.
                    cal.clear();

                    String dateCalendar = notification.getDateCalendar();
                    try {
                        // Expects "Y-MM-DD" style text and reads only the first three tokens.
                        // Fewer tokens or a non-numeric token throws here; the catch then skips
                        // this entry, which gets no colour and no map key.
                        StringTokenizer st = new StringTokenizer(dateCalendar, "-");
                        String y = st.nextToken();
                        String m = st.nextToken();
                        String d = st.nextToken();
                        // The month is converted to zero-based, so "MM" = 03 becomes 2.
                        cal.set(Integer.parseInt(y), Integer.parseInt(m) - 1, Integer.parseInt(d));

                        Date fechaToDisplay = cal.getTime();

                        //quitar las horas para hacer map en base a fecha
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        Date fechaToMap = cal.getTime();

                        // When two notifications share a day, the later one in sort order
                        // overwrites the value. A tap on that day then filters by that entry's
                        // string.
                        dateCalendarMapFromUi.put(fechaToMap, dateCalendar);

                        if (proximoEvento == null) {
                            // Because the list is ascending, the first match is the earliest date
                            // on or after today. If every date is in the past, it stays null and
                            // the calendar keeps its month.
                            if (fechaToMap.getTime() >= todayTime) {
                                proximoEvento = fechaToMap;
                            }
                        }

                        caldroidFragment.setBackgroundResourceForDate(R.color.app_color, fechaToDisplay);
                        caldroidFragment.setTextColorForDate(R.color.white, fechaToDisplay);
                    }
                    catch (Exception e) {
                        Log.w("CALENDARIO", "Error obteniendo dateCalendar", e);
                    }
                }

                if (proximoEvento != null) {
                    caldroidFragment.moveToDate(proximoEvento);
                }

                caldroidFragment.refreshView();
                flagFirstLoad = false;
                // Builds the list with whatever lastDateCalendar holds at this point. Null lists
                // every dated notification of the category.
                updateCalendarListFragment();
            }
        }
    }
}
