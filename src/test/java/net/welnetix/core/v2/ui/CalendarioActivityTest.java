/*
 * Tests the events calendar. After a sync from the main screen, the Agenda category opens
 * CalendarioActivity. Its Caldroid calendar colours the days of two events 7 and 16 days ahead,
 * and its list fragment shows that month's events, the events of one tapped day, or the same list
 * again after the screen is recreated. Another test drives CalendarNotificationsAdapter directly
 * to check row recycling and the delete checkboxes. Helpers read the list fragment's rows and
 * footer and work out which titles the shown month should hold, so the tests pass whatever today's
 * date.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v2.adapters.CalendarNotificationsAdapter;
import net.welnetix.core.v1.commons.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CalendarioActivityTest {

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void theCalendarColoursEventDaysAndListsTheTappedDayOrTheShownMonth() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Device.runStartedServices();
        // The toast ending "nuevas disponibles" marks a finished sync; String.valueOf turns a
        // missing toast into the text "null" instead of throwing.
        Device.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("nuevas disponibles"));
        Device.tap(main.findViewById(R.id.listaCategoriasLayout), "Agenda");
        // The intent that tapping the Agenda entry asked the main screen to start.
        Intent intent = shadowOf(main).getNextStartedActivity();
        CalendarioActivity calendar = Robolectric.buildActivity(CalendarioActivity.class, intent).setup().visible().get();
        Device.waitFor(() -> loaded(calendar));

        CaldroidFragment caldroid = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar);
        // Event dates are relative to today, so they must match the ones inMonth uses.
        LocalDate wine = LocalDate.now().plusDays(7), concert = LocalDate.now().plusDays(16);
        List<DateTime> coloured = new ArrayList<DateTime>(caldroid.getBackgroundForDateTimeMap().keySet());
        assertTrue(indexOf(coloured, wine) >= 0 && indexOf(coloured, concert) >= 0);
        // The calendar opens on the wine tasting's month, which is next month when today is within
        // a week of the month's end, for example the 28th.
        assertEquals(wine.getMonthValue(), caldroid.getMonth());
        assertEquals(2, list(calendar).getArguments().getInt("com.welnetix.puublix2.extra.category_id"));
        // If both events fall in the same month, both titles are expected in date order; if the
        // concert falls a month later, only the wine tasting is expected.
        assertEquals(inMonth(wine), titles(calendar));

        caldroid.getRightArrowButton().performClick();
        Device.waitFor(() -> loaded(calendar));
        // Moving one month forward reloads the list for that month, which may be empty.
        assertEquals(inMonth(wine.plusMonths(1)), titles(calendar));

        caldroid.getLeftArrowButton().performClick();
        Device.waitFor(() -> loaded(calendar));
        // The grid on screen is the page fragment at the pager's current item modulo 4, the number
        // of page fragments it cycles through.
        GridView grid = caldroid.getFragments().get(caldroid.getDateViewPager().getCurrentItem() % 4).getGridView();
        // Clicks the cell whose date is the wine tasting; a null view and id 0 are enough for the
        // click.
        grid.performItemClick(null, indexOf(((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList(), wine), 0);
        // Waits until the list has narrowed from the month to the tapped day's single event.
        Device.waitFor(() -> loaded(calendar) && titles(calendar).size() == 1);
        assertEquals("Cata de vinos", titles(calendar).get(0));
        // The footer counts the events and how many are new; the wine tasting is still unread.
        assertEquals("1 evento, 1 nuevo", footer(calendar));

        ((ListView) list(calendar).getView().findViewById(R.id.notificationsList)).performItemClick(null, 0, 0);
        // Tapping the row starts the detail with the event as a parcelable extra.
        Intent detail = shadowOf(calendar).getNextStartedActivity();
        assertEquals("Cata de vinos",
                ((Notification) detail.getParcelableExtra("com.welnetix.puublix2.extra.notification")).getTitle());
    }

    @Test
    public void eventRowsTickForDeletionAndShowOnlyTheirOwnDate() {
        // Opened from the Agenda menu intent with no sync; the adapter below is fed events built
        // by hand.
        CalendarioActivity calendar = Robolectric.buildActivity(CalendarioActivity.class, Device.fromMenu("Agenda")).setup().get();
        List<Notification> events = new ArrayList<Notification>();
        // The first two events share a date and the third has another, so a row built for the
        // third carries a different date.
        for (String date : new String[] {"2026-03-05", "2026-03-05", "2026-04-10"}) {
            Notification event = new Notification();
            event.setTitle("Evento " + date);
            event.setDateCalendar(date);
            events.add(event);
        }
        CalendarNotificationsAdapter adapter = new CalendarNotificationsAdapter(calendar, events);
        ListView parent = new ListView(calendar);

        // a row that shows the third event's date is recycled for the second, on the first's date
        View recycled = adapter.getView(2, null, parent);
        String fresh = Device.text(adapter.getView(1, null, parent), R.id.textDate);
        // The recycled row must show the same date text as a fresh row for the second event, so
        // any date left from the third event must be overwritten.
        assertEquals(fresh, Device.text(adapter.getView(1, recycled, parent), R.id.textDate));

        adapter.activateEditMode();
        // In edit mode the checkbox click must mark the event as selected in the very list passed
        // to the adapter.
        adapter.getView(0, null, parent).findViewById(R.id.chkDeleteItem).performClick();
        assertTrue(events.get(0).isSelected());
    }

    @Test
    public void theCalendarAndItsListComeBackWhenTheScreenIsRecreated() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Device.runStartedServices();
        Device.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("nuevas disponibles"));
        Device.tap(main.findViewById(R.id.listaCategoriasLayout), "Agenda");
        ActivityController<CalendarioActivity> controller =
                Robolectric.buildActivity(CalendarioActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible();
        Device.waitFor(() -> loaded(controller.get()));

        controller.recreate(); // as after a rotation
        CalendarioActivity calendar = controller.get();
        // Besides a footer, the wait requires rows, so it does not pass on a list that has not yet
        // filled.
        Device.waitFor(() -> loaded(calendar) && !titles(calendar).isEmpty());
        // After recreation the list shows the wine tasting's month again.
        assertEquals(inMonth(LocalDate.now().plusDays(7)), titles(calendar));
    }

    private static CalendarioNotificationsListFragment list(CalendarioActivity calendar) {
        // Gives null until the fragment has been added, which loaded checks first.
        return (CalendarioNotificationsListFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.listCalendar);
    }

    /** The list of events is shown and has loaded (its footer counts them). */
    private static boolean loaded(CalendarioActivity calendar) {
        // The null check comes first because the other two calls need the fragment.
        return list(calendar) != null && list(calendar).isResumed() && !footer(calendar).isEmpty();
    }

    private static String footer(CalendarioActivity calendar) {
        return Device.text(list(calendar).getView(), R.id.txtFooterLeyend);
    }

    /** The titles the list of events shows once it has loaded. */
    private static List<String> titles(CalendarioActivity calendar) {
        ListView rows = (ListView) list(calendar).getView().findViewById(R.id.notificationsList);
        List<String> out = new ArrayList<String>();
        // A list with no adapter, or one that is hidden, counts as having no titles, so callers
        // get an empty list instead of an exception.
        if (rows.getAdapter() == null || rows.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) out.add(((Notification) rows.getAdapter().getItem(i)).getTitle());
        return out;
    }

    /** The synced events (in date order) that fall in the month of that day. */
    private static List<String> inMonth(LocalDate month) {
        List<String> out = new ArrayList<String>();
        LocalDate wine = LocalDate.now().plusDays(7), concert = LocalDate.now().plusDays(16);
        // Both month and year are compared, so the same month in another year does not match.
        if (wine.getMonth() == month.getMonth() && wine.getYear() == month.getYear()) out.add("Cata de vinos");
        if (concert.getMonth() == month.getMonth() && concert.getYear() == month.getYear()) out.add("Concierto en el Retiro");
        return out;
    }

    private static int indexOf(List<DateTime> days, LocalDate date) {
        // The date4j pattern gives text such as 2026-03-05, the same form as LocalDate.toString,
        // so the strings can be compared; -1 means the day is not in the list.
        for (int i = 0; i < days.size(); i++) if (days.get(i).format("YYYY-MM-DD").equals(date.toString())) return i;
        return -1;
    }
}
