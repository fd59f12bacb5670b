/*
 * setUp logs in user 4, sets the device location, opens the app and waits for the first ten nearby
 * meals. detail taps a meal by title and opens the screen the tap asked for; order opens that
 * meal's order dialog at a portion count and waits for the total; confirm adds a comment, submits
 * and accepts the confirmation. The tests then check the dialog that follows, the toasts, and the
 * stub backend's pickup times and deals.
 */
package nl.bririvel;

import static nl.bririvel.MealsTest.list;
import static nl.bririvel.MealsTest.meal;
import static nl.bririvel.MealsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nl.bririvel.activities.ActDrawer_;
import nl.bririvel.activities.ActFragment_;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.backend.stub.StubBackend;
import nl.bririvel.drawables.CounterDrawable;

/** Meal detail, pick up a meal, request a meal; logged in as Sanne (foodie) near Utrecht centre. */
@RunWith(RobolectricTestRunner.class)
public class MealDetailTest {
    AppHost host;
    ActDrawer_ drawer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.login(4, "sanne@example.nl");
        host.setLocation(52.0907, 5.1214);
        drawer = MealsTest.open(host);
        // Ten rows are the first page, and detail only searches rows that are already loaded.
        assertTrue(host.waitFor(() -> rows(drawer) == 10, 10000));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the meal in the nearby list and opens the screen the app starts for it. */
    ActFragment_ detail(String title) {
        ListView list = list(drawer);
        int i = 0;
        while (!meal(drawer, i).getTitle().equals(title)) i++;
        // Under Robolectric the tap only records the started intent, so its fragment id and Meal
        // extra are checked first; then the screen is brought up and given 100 ms to settle.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Intent intent = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(R.id.frag_meal, intent.getIntExtra("fragmentId", 0));
        assertEquals(title, ((Meal) intent.getParcelableExtra(Meal.TAG)).getTitle());
        ActFragment_ a = host.follow(ActFragment_.class);
        host.settle(100);
        return a;
    }

    /** Opens the order dialog of the meal and picks the portions. */
    AlertDialog order(ActFragment_ a, int portions, String total) {
        a.findViewById(R.id.buttonOrder).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.numPortions)).setSelection(portions - 1);
        // The total label changes after the selection, so it is polled instead of read at once.
        assertTrue(host.waitFor(() -> total.equals(text(d, R.id.labelTotalPrice)), 5000));
        return d;
    }

    static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Comments, taps the dialog's order button and confirms; returns the confirmation question. */
    String confirm(AlertDialog d, String comment) {
        ((EditText) d.findViewById(R.id.comment)).setText(comment);
        d.findViewById(R.id.buttonAfhalen).performClick();
        AlertDialog c = ShadowAlertDialog.getLatestAlertDialog();
        String question = shadowOf(c).getMessage().toString();
        // The question is read before the positive button is pressed, because accepting dismisses
        // the confirmation.
        c.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return question;
    }

    boolean placed() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // After a successful order the newest dialog is a showing message reading "Je bestelling
        // is geplaatst"; any other newest dialog or message counts as not yet placed.
        return d.isShowing() && "Je bestelling is geplaatst".equals(String.valueOf(shadowOf(d).getMessage()));
    }

    @Test
    public void detailShowsCookThanksAndTheOrderButtonForEachKindOfMeal() {
        ActFragment_ a = detail("Hutspot met klapstuk");
        ListView thanks = (ListView) a.findViewById(R.id.listView);
        // Waits for more than one entry in the thanks list before it checks the header, the cook,
        // the stats and that the loading view is gone.
        assertTrue(host.waitFor(() -> thanks.getAdapter().getCount() > 1, 10000));
        assertEquals(View.GONE, a.findViewById(R.id.loadingWrapper).getVisibility());
        assertEquals("Hutspot met klapstuk", ((TextView) a.findViewById(R.id.header).findViewById(R.id.title)).getText().toString());
        assertEquals("Anna de Vries", MealsTest.text(a, R.id.gemaaktDoor));
        String[] stats = {"maaltijden gedeeld", "volgers", "bedankjes ontvangen"};
        int[] ids = {R.id.cookStat1, R.id.cookStat2, R.id.cookStat3};
        for (int i = 0; i < 3; i++) {
            TextView stat = (TextView) a.findViewById(ids[i]);
            assertEquals(stats[i], stat.getText().toString());
            // Index 0 of getCompoundDrawables is the left drawable, where each stat's count is
            // drawn.
            assertTrue(stat.getCompoundDrawables()[0] instanceof CounterDrawable);
        }
        Button button = (Button) a.findViewById(R.id.buttonOrder);
        assertEquals("Afhalen", button.getText().toString());
        assertTrue(button.isEnabled());

        // Three kinds of meal: one with portions left can be ordered, a sold-out one shows a
        // disabled button, and one on request offers to file a request.
        button = (Button) detail("Stamppot boerenkool met rookworst").findViewById(R.id.buttonOrder);
        assertEquals("Uitverkocht!", button.getText().toString());
        assertFalse(button.isEnabled());
        button = (Button) detail("Appeltaart met slagroom").findViewById(R.id.buttonOrder);
        assertEquals("Verzoek indienen", button.getText().toString());
    }

    @Test
    public void pickupOrdersPortionsAtTheServer() {
        // Three portions at € 6.50 each give the € 19.50 total that the dialog must show.
        AlertDialog d = order(detail("Hutspot met klapstuk"), 3, "€ 19.50");
        assertEquals("Wil je 3 porties van Hutspot met klapstuk afhalen?", confirm(d, "Rond zessen"));
        assertTrue(host.waitFor(this::placed, 10000));
        synchronized (host.backend) {
            // One portion left after three were ordered means the stub started this pickup time
            // with four.
            assertEquals(1, host.backend.pickupTimes.get(0).portionsAvailable);
            StubBackend.Deal deal = host.backend.deals.get(host.backend.deals.size() - 1);
            assertEquals(4, deal.foodieId);
            assertEquals(1, deal.pickupId);
            assertEquals(3, deal.portions);
            assertEquals("Rond zessen", deal.description);
        }
    }

    @Test
    public void pickupOfMorePortionsThanLeftIsRefusedWithoutACrash() {
        // Four portions pass the dialog, then the stub drops availability to two, so the server
        // refuses the confirmed order.
        AlertDialog d = order(detail("Hutspot met klapstuk"), 4, "€ 26.00");
        synchronized (host.backend) {
            host.backend.pickupTimes.get(0).portionsAvailable = 2; // someone else was first
        }
        confirm(d, "");
        assertTrue(host.waitFor(() -> "Er is iets misgegaan".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(d.isShowing());
        synchronized (host.backend) {
            // The refusal leaves availability at 2 and the deal list at 4 entries.
            assertEquals(2, host.backend.pickupTimes.get(0).portionsAvailable);
            assertEquals(4, host.backend.deals.size());
        }
    }

    @Test
    public void requestSendsPortionsDateAndComment() {
        // Two portions at € 2.50 each.
        AlertDialog d = order(detail("Appeltaart met slagroom"), 2, "€ 5.00");
        d.findViewById(R.id.selectDate).performClick();
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 5000));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 5 is June, which both the label and the
        // stored deal date must show.
        picker.updateDate(2030, 5, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> text(d, R.id.selectDate).equals("Afhaaldatum: 15-06-2030"), 5000));
        assertEquals("Verzoek voor maaltijd Appeltaart met slagroom plaatsen?", confirm(d, "Met slagroom graag"));
        assertTrue(host.waitFor(this::placed, 10000));
        synchronized (host.backend) {
            StubBackend.Deal deal = host.backend.deals.get(host.backend.deals.size() - 1);
            assertEquals(3, deal.mealId);
            assertEquals(4, deal.foodieId);
            // A request books no pickup time, so pickupId is 0, while mealId names the meal asked
            // for.
            assertEquals(0, deal.pickupId);
            assertEquals(2, deal.portions);
            assertEquals("2030-06-15", deal.date);
            assertEquals("Met slagroom graag", deal.description);
        }
    }
}
