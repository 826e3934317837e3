/*
 * Drives the survey screens under Robolectric against the stub server. list() builds the survey
 * list and waits for rows, surveyIntent taps a row and captures the intent it starts, and open
 * builds the answering screen from that intent and waits until it is ready. Tests then click
 * choices, type text, touch ratings and press finish. They check toasts, the next started activity
 * and the answers the server recorded as JSON. Tests that stop the server restart it in a finally
 * block, so a failed assertion does not leave it down for the next test.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Surveys: the list of open surveys and answering one (data: stubs/server/data/surveys.json). */
@RunWith(AppTestRunner.class)
public class EncuestasActivityTest {

    /**
     * Intent for the survey list, taken from the menu entry in setUp and reused every time a fresh
     * list is built.
     */
    private Intent listIntent;
    /**
     * Controller of the most recent list built by list(); rows() and surveyIntent read from it,
     * and the tests pause and resume it to make the list load again.
     */
    private ActivityController<ListEncuestasActivity> list;

    /**
     * Each test starts from a booted, logged-in device holding the menu's intent for the survey
     * list.
     */
    @Before
    public void setUp() {
        Device.boot();
        Device.logIn();
        listIntent = Device.fromMenu("Encuestas");
    }

    @Test
    public void listShowsTheOpenSurveysAndATapOpensOne() {
        // list() has already waited for a first row, so the count is not read while the list is
        // still loading.
        ListView rows = list();
        assertEquals(2, rows.getChildCount());
        View row = rows.getChildAt(0);
        DateTimeFormatter date = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        assertEquals("Satisfacción con la tienda", Device.text(row, R.id.title));
        assertEquals("Ayúdenos a mejorar nuestra tienda de Sol.", Device.text(row, R.id.description));
        // The validity window is computed from today's date, from ten days back to sixty days
        // ahead, so the expected text holds on any day the test runs.
        assertEquals("Válida del " + LocalDate.now().minusDays(10).format(date) + " al " + LocalDate.now().plusDays(60).format(date),
                Device.text(row, R.id.expirationdate));

        // The tap starts a new activity instead of changing the list, so the shadow's next started
        // intent is the one whose extras are checked below.
        row.findViewById(R.id.layoutContainer).performClick();
        Intent survey = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(EncuestasActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("1", survey.getStringExtra("idSurvey"));
        assertEquals("1001", survey.getStringExtra("id_device"));
        // Default 0 makes a missing category extra fail instead of matching by accident.
        assertEquals(14, survey.getIntExtra("com.welnetix.puublix2.extra.category_id", 0));
    }

    @Test
    public void answeringSendsEachTypeOfAnswerAndAwardsThePoints() {
        // open(0) returns only once the first survey's questions have been inflated.
        EncuestasActivity screen = open(0);
        ViewGroup questions = screen.findViewById(R.id.layoutSurveys);
        // Option views inside a choice question are found by an id equal to the option number.
        View choices = questions.getChildAt(0).findViewById(R.id.layoutQuestions);
        // Clicks options 1, 3 and then 2; with maxselect=2 the third click is refused, which
        // leaves the answer "1, 3" expected below.
        for (int option : new int[] {1, 3, 2}) choices.findViewById(option).performClick();
        assertFalse(((CheckBox) choices.findViewById(2)).isChecked()); // at most maxselect=2
        ((EditText) questions.getChildAt(1).findViewById(R.id.editTextRespuesta)).setText("Más variedad");
        // The touch at 70% of the bar's width is recorded as the answer "4" in the JSON below.
        Device.touch(questions.getChildAt(2).findViewById(R.id.ratingBar), 0.7f);
        screen.findViewById(R.id.btnTerminar).performClick();

        // Sending runs in the background, so the test waits for the screen to finish before
        // reading the toast and the started activity.
        Device.waitFor(screen::isFinishing);
        assertEquals("Encuesta enviada. ¡Gracias!", ShadowToast.getTextOfLatestToast());
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(SharedDialog.class.getName(), shared.getComponent().getClassName());
        assertEquals("20", shared.getStringExtra("Points"));
        // Answers are keyed by question id: a choice answer joins the selected option numbers with
        // ", ", the text answer is sent as typed, and the rating is sent as a number.
        assertEquals("{\"1\":{\"idQuestion\":\"1\",\"answer\":\"1, 3\"},\"2\":{\"idQuestion\":\"2\",\"answer\":\"Más variedad\"},"
                + "\"3\":{\"idQuestion\":\"3\",\"answer\":\"4\"}}", StubServer.surveyResults().get(0).get("answers"));
        // The answered survey is no longer offered, so after the reload the list goes from two
        // rows to one.
        list.pause().resume(); // back on the list
        Device.waitFor(() -> rows().getChildCount() == 1);
        assertEquals(List.of(), StubServer.cleartextRequests()); // credentials, keys and device ids go over https
    }

    @Test
    public void anUnansweredChoiceIsRefusedAndTheNoAnswerBoxesAreSentAsNsnc() {
        EncuestasActivity screen = open(0);
        // Pressing finish with the choice question unanswered is refused locally, so the server
        // records no result.
        screen.findViewById(R.id.btnTerminar).performClick();
        assertEquals("Responda a todas las preguntas", ShadowToast.getTextOfLatestToast());
        assertEquals(0, StubServer.surveyResults().size());

        ViewGroup questions = screen.findViewById(R.id.layoutSurveys);
        // Ticking the no-answer box counts as an answer for each of the first two questions; the
        // untouched rating is still sent, as "1".
        questions.getChildAt(0).findViewById(R.id.checkNSNC).performClick();
        questions.getChildAt(1).findViewById(R.id.checkNSNC).performClick();
        screen.findViewById(R.id.btnTerminar).performClick();
        Device.waitFor(screen::isFinishing);
        assertEquals("{\"1\":{\"idQuestion\":\"1\",\"answer\":\"nsnc\"},\"2\":{\"idQuestion\":\"2\",\"answer\":\"nsnc\"},"
                + "\"3\":{\"idQuestion\":\"3\",\"answer\":\"1\"}}", StubServer.surveyResults().get(0).get("answers"));
    }

    @Test
    public void aSurveyIsAnsweredOnlyOnce() {
        // The second row's intent opens two screens of the same survey before either sends, so the
        // second does not yet know the survey was answered.
        Intent intent = surveyIntent(1);
        EncuestasActivity first = open(intent), second = open(intent);
        View choices = ((ViewGroup) first.findViewById(R.id.layoutSurveys)).getChildAt(0).findViewById(R.id.layoutQuestions);
        choices.findViewById(1).performClick();
        // With maxselect=1 a second click moves the selection, so option 2 is what is sent.
        choices.findViewById(2).performClick(); // maxselect=1 moves the choice
        first.findViewById(R.id.btnTerminar).performClick();
        Device.waitFor(first::isFinishing);
        assertEquals("15", shadowOf(first).getNextStartedActivity().getStringExtra("Points"));
        while (shadowOf(first).getNextStartedActivity() != null) ;

        ((ViewGroup) second.findViewById(R.id.layoutSurveys)).getChildAt(0).findViewById(R.id.layoutQuestions).findViewById(3).performClick();
        // The second send is refused by the server: it shows the toast, starts no points dialog
        // and leaves one stored result, the first screen's.
        second.findViewById(R.id.btnTerminar).performClick();
        Device.waitFor(() -> "Ya ha respondido a esta encuesta".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(second).getNextStartedActivity()); // no points the second time
        assertEquals(1, StubServer.surveyResults().size());
        assertEquals("{\"4\":{\"idQuestion\":\"4\",\"answer\":\"2\"},\"5\":{\"idQuestion\":\"5\",\"answer\":\"1\"},"
                + "\"6\":{\"idQuestion\":\"6\",\"answer\":\"nsnc\"}}", StubServer.surveyResults().get(0).get("answers"));

        // A screen opened after the answer was sent shows the notice as its title and hides the
        // finish bar; open() ends its wait on that hidden bar.
        EncuestasActivity again = open(intent);
        assertEquals("Ya ha respondido a esta encuesta", Device.text(again, R.id.titleSurvey));
        assertEquals(View.GONE, again.findViewById(R.id.layoutTerminar).getVisibility());
    }

    @Test
    public void aFailedCheckShowsTheNoSurveysNoticeOrKeepsTheList() {
        // The list first loads with the server up and shows two rows.
        ListView rows = list();
        // The server is restarted in finally, so a failing assertion cannot leave it stopped.
        StubServer.stop();
        try {
            list.pause().resume(); // the check fails after an earlier success
            // settle lets the failed request complete before the rows are counted; the rows from
            // the earlier success stay.
            Device.settle();
            assertEquals(2, rows.getChildCount());
            // A list built while the server is down never had a success, so it shows the
            // no-surveys notice instead of rows.
            ListEncuestasActivity first = Robolectric.buildActivity(ListEncuestasActivity.class, listIntent).setup().visible().get();
            Device.waitFor(() -> first.findViewById(R.id.txtEncuestas).getVisibility() == View.VISIBLE);
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void aListThatFailsAfterTheCheckShowsTheNoSurveysNotice() {
        // Background tasks are queued here instead of being run, so the test decides when each
        // request runs relative to stopping the server.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ListEncuestasActivity screen = Robolectric.buildActivity(ListEncuestasActivity.class, listIntent).setup().visible().get();
        // The first queued task is the check for open surveys, run while the server is up.
        tasks.remove(0).run(); // there are surveys
        StubServer.stop();
        try {
            // Idling posts the check's result, and that queues the task that fetches the list.
            shadowOf(Looper.getMainLooper()).idle();
            // The list fetch runs with the server stopped.
            tasks.remove(0).run(); // but the list does not come
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.txtEncuestas).getVisibility());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void answersThatCannotBeSentSaySo() {
        EncuestasActivity screen = open(0);
        ((ViewGroup) screen.findViewById(R.id.layoutSurveys)).getChildAt(0).findViewById(R.id.layoutQuestions).findViewById(1).performClick();
        // The server is stopped only after an option is chosen, so only the send can fail.
        StubServer.stop();
        try {
            screen.findViewById(R.id.btnTerminar).performClick();
            // A failed send shows the no-connection toast.
            Device.waitFor(() -> "No dispone de una conexión activa a internet".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        } finally {
            StubServer.start();
        }
        // After a failed send the screen stays open.
        assertFalse(screen.isFinishing());
    }

    /**
     * Each call builds a new list and replaces the controller field, then waits for the first row.
     */
    private ListView list() {
        list = Robolectric.buildActivity(ListEncuestasActivity.class, listIntent).setup().visible();
        Device.waitFor(() -> rows().getChildCount() > 0);
        return rows();
    }

    /**
     * Reads from whatever list list() built last, so list() must have been called first.
     */
    private ListView rows() {
        return list.get().findViewById(R.id.encuestasList);
    }

    /**
     * Loads a fresh list, taps the given row and returns the intent that the tap started.
     */
    private Intent surveyIntent(int row) {
        list().getChildAt(row).findViewById(R.id.layoutContainer).performClick();
        return shadowOf(list.get()).getNextStartedActivity();
    }

    private EncuestasActivity open(int row) {
        return open(surveyIntent(row));
    }

    /**
     * Static and driven by an intent alone, so one intent can open several screens of the same
     * survey.
     */
    private static EncuestasActivity open(Intent intent) {
        EncuestasActivity screen = Robolectric.buildActivity(EncuestasActivity.class, intent).setup().visible().get();
        ViewGroup questions = screen.findViewById(R.id.layoutSurveys);
        // Either condition ends the wait: questions were inflated, or the finish bar was hidden
        // because the survey was already answered.
        Device.waitFor(() -> questions.getChildCount() > 0 || screen.findViewById(R.id.layoutTerminar).getVisibility() == View.GONE);
        // Idling the main looper runs the UI work still posted, before the caller touches the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
