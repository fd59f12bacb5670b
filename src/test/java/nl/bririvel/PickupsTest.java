/*
 * Drives the foodie's and the cook's pickup screens under Robolectric against an AppHost whose
 * StubBackend supplies the deals, then checks the shown rows, status images, started intents,
 * dialogs, toasts, local ActiveAndroid rows and the stub's deal records. Each test edits the
 * stub's seed inside a block synchronized on host.backend, opens a screen through open (login,
 * start the drawer, run the startup sync, click a drawer row), finds rows by title prefix and
 * polls with waitFor because the data arrives asynchronously. The last two tests build
 * PickupRequest objects from JSON with Gson and check the database models directly, without a
 * screen.
 */
package nl.bririvel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import nl.bririvel.activities.ActDrawer;
import nl.bririvel.activities.ActDrawer.ROWTAGS;
import nl.bririvel.activities.ActDrawer_;
import nl.bririvel.activities.ActFragment_;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.models.PickupRequest;
import nl.bririvel.backend.stub.StubBackend;
import nl.bririvel.database.models.DBMeal;
import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.database.models.DBPickupTime;
import nl.bririvel.database.models.DBUser;
import nl.bririvel.events.EventAppStartup;
import nl.bririvel.events.EventCleanupPickupRequests;
import nl.bririvel.events.EventDataUpdatedUser;
import nl.bririvel.events.EventRefreshRequest;
import nl.bririvel.views.RowPickupView;
import nl.bririvel.views.RowPickupView_;

/** My pickups, the cook's pickup requests; DBPickupRequest's address and request rules, PickupRequest.saveToDB. */
@RunWith(RobolectricTestRunner.class)
public class PickupsTest {
    /**
     * Created anew in setUp and stopped in tearDown; it carries the app, the stub backend and the
     * login, start, follow and waitFor helpers used throughout.
     */
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void foodieSeesPickupsAndContactsTheCook() {
        synchronized (host.backend) {
            // Deal 1 is set to status 2 before the screen opens, so the first fetch already sees
            // it; status 2 is the one the row draws with request_status_accepted.
            deal(host, 1).status = 2; // Anna accepted Sanne's pickup
        }
        // User 4 opens the pickup list; the predicate waits until meals 1, 2 and 10 are stored,
        // since a row only appears once its meal is in.
        ActDrawer_ d = open(host, 4, ROWTAGS.PICKUP, () -> rows(DBMeal.class, "mealId IN (1, 2, 10)") == 3);
        ListView lv = list(d);
        // Rows are matched by title prefix among the laid-out children, polling up to 10 s because
        // the list fills after the asynchronous loads.
        assertTrue(host.waitFor(() -> row(lv, "Hutspot") != null && row(lv, "Hachee") != null, 10000));
        View pickup = row(lv, "Hutspot"), request = row(lv, "Hachee");
        assertEquals(R.drawable.request_status_accepted, image(pickup, R.id.statusImage));
        assertEquals(R.drawable.request_status_new, image(request, R.id.statusImage));
        // The trailing space is kept because the accepted pickup's text goes on with its time,
        // while the request below has none.
        assertTrue(text(pickup, R.id.mealType).startsWith("€ 13.00, afhalen ")); // 2 portions of 6.50
        assertTrue(text(request, R.id.mealType).startsWith("€ 21.00, afhalen")); // 3 of 7.00, no time yet
        assertEquals("De kok moet je verzoek nog bevestigen", text(request, R.id.description));
        // A request without a time shows requestImage and hides the button bar; the accepted
        // pickup shows the buttons used next.
        assertEquals(View.VISIBLE, request.findViewById(R.id.requestImage).getVisibility());
        assertEquals(View.GONE, request.findViewById(R.id.buttonWrapper).getVisibility());
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.buttonWrapper).getVisibility());

        // Navigate starts ACTION_VIEW on a maps URL whose daddr is the cook's address in the
        // format getAdressString builds in addressStringAndRequestFlag.
        pickup.findViewById(R.id.buttonNavigate).performClick();
        Intent nav = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("http://maps.google.com/maps?daddr=Oudegracht 120, 3511 AX, Utrecht", nav.getDataString());
        pickup.findViewById(R.id.buttonContact).performClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Contact reaches the cook, Anna, not the foodie herself.
        assertEquals("mailto", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
        assertEquals("anna@example.nl", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
        // The chooser's extra initial intents come in a fixed order: index 0 dials and index 1
        // texts, both to the cook's number.
        Intent[] more = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(Intent.ACTION_DIAL, more[0].getAction());
        assertEquals("tel", more[0].getData().getScheme());
        assertEquals("030-1234567", more[0].getData().getSchemeSpecificPart());
        assertEquals("sms", more[1].getData().getScheme());
        assertEquals("030-1234567", more[1].getData().getSchemeSpecificPart());

        // The screen posts the cleanup on every visit: the pickup that ended two days ago goes.
        EventBus.getDefault().post(new EventCleanupPickupRequests());
        // Request 3 must disappear within 5 s; the foodie's remaining row count is then 2.
        assertTrue(host.waitFor(() -> rows(DBPickupRequest.class, "pickupRequestId = 3") == 0, 5000));
        assertEquals(2, rows(DBPickupRequest.class, "foodie = 1"));

        // A cook accepts a pickup of a meal the app hasn't stored: the list is drawn before the meal
        // arrives (the stub backend holds its fetch), and its row follows once the meal is in.
        assertEquals(0, rows(DBMeal.class, "mealId = 15"));
        // A new accepted deal, status 2, for user 4 on meal 15, which the assertion above shows is
        // absent from the database.
        StubBackend.Deal tajine = new StubBackend.Deal();
        tajine.id = 5;
        tajine.mealId = 15;
        tajine.pickupId = 12;
        tajine.foodieId = 4;
        tajine.portions = 1;
        tajine.status = 2;
        tajine.type = "pickup";
        synchronized (host.backend) {
            host.backend.deals.add(tajine);
        }
        // Asks the service to refetch the foodie's deals, which now include deal 5 and so the
        // unknown meal 15.
        EventBus.getDefault().post(new EventRefreshRequest(ApiCall.MEAL_DEALS_FOODIE));
        AppHost.pause(500);
        // The main looper is idled for 200 ms while holding the backend's monitor, so the UI posts
        // that draw the list run while any backend code synchronizing on the same object waits
        // until the block ends.
        synchronized (host.backend) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(host.waitFor(() -> row(lv, "Tajine") != null, 10000));
        Set<String> titles = new HashSet<>();
        // Titles are collected into a set: a size equal to the child count means no title appears
        // twice, so the late row was not drawn beside a duplicate.
        for (int i = 0; i < lv.getChildCount(); i++) {
            titles.add(text(lv.getChildAt(i), R.id.title));
        }
        assertEquals(lv.getChildCount(), titles.size());
    }

    @Test
    public void cookRejectsWithARemark() {
        synchronized (host.backend) {
            host.backend.deals.removeIf(x -> x.id == 3); // Anna's old pickup: counted apart from the one at hand
        }
        // User 1 opens the requests for their meals; foodie = 0 marks rows stored from the cook's
        // side, and exactly one is left once deal 3 is gone.
        ActDrawer_ d = open(host, 1, ROWTAGS.MYMEALREQUESTS, () -> rows(DBPickupRequest.class, "foodie = 0") == 1);
        ListView lv = list(d);
        // The drawer row's counter shows the open requests, "1" here, and is hidden once the
        // request is answered.
        TextView counter = (TextView) drawerRow(d, ROWTAGS.MYMEALREQUESTS).findViewById(R.id.counter);
        assertTrue(host.waitFor(() -> row(lv, "Hutspot") != null, 10000));
        assertEquals("1", counter.getText().toString());
        View row = row(lv, "Hutspot");
        assertEquals("Sanne Bakker, 2 porties", text(row, R.id.mealType));

        // Decline opens an AlertDialog whose custom view is the remark field that answer fills in.
        row.findViewById(R.id.buttonDecline).performClick();
        answer("Weigeren", "Sorry, de paté is op");
        // Rejecting stores status 1 on request 1 locally and on the stub's deal 1, and the row is
        // then redrawn with request_status_refused.
        assertTrue(host.waitFor(() -> counter.getVisibility() == View.GONE
                && rows(DBPickupRequest.class, "pickupRequestId = 1 AND status = 1") == 1, 10000));
        assertEquals("Verzoek geweigerd", ShadowToast.getTextOfLatestToast());
        synchronized (host.backend) {
            assertEquals(1, deal(host, 1).status);
            assertEquals("Sorry, de paté is op", deal(host, 1).remark);
        }
        assertTrue(host.waitFor(() -> row(lv, "Hutspot") != null
                && image(row(lv, "Hutspot"), R.id.statusImage) == R.drawable.request_status_refused, 5000));

        // A request that came without its foodie shows the placeholder.
        RowPickupView noFoodie = RowPickupView_.build(d, MyConstants.USERTYPE.COOK);
        // The JSON names the meal and its cook but has no foodie, so the row's image falls back to
        // the placeholder.
        noFoodie.bind(DBPickupRequest.from(request("{id:9, meal:{id:1, user:{id:1}}}")));
        assertEquals(R.drawable.placeholder_person_big, image(noFoodie, R.id.image));
    }

    @Test
    public void cookAcceptsAPickupAndARequest() {
        // User 2 opens the cook's list; it waits for meal 10 and request 4, so both the pickup and
        // the request rows can be drawn.
        ActDrawer_ d = open(host, 2, ROWTAGS.MYMEALREQUESTS,
                () -> rows(DBMeal.class, "mealId = 10") == 1 && rows(DBPickupRequest.class, "pickupRequestId = 4") == 1);
        ListView lv = list(d);
        assertTrue(host.waitFor(() -> row(lv, "Nasi") != null && row(lv, "Hachee") != null, 10000));
        // Nasi already has a pickup time, so accepting only asks for a remark in a dialog titled
        // as answer checks.
        row(lv, "Nasi").findViewById(R.id.buttonAccept).performClick();
        answer("Accepteren", "Tot straks!");
        // The refresh after the reply brings both lists back, the accepted one with its new status.
        assertTrue(host.waitFor(() -> row(lv, "Hachee") != null && row(lv, "Nasi") != null
                && row(lv, "Nasi").findViewById(R.id.buttonWrapperCook).getVisibility() == View.GONE, 10000));
        assertEquals("Verzoek geaccepteerd", ShadowToast.getTextOfLatestToast());
        // Request 4 now holds status 2 locally and on the stub, which also stores the typed
        // remark.
        assertEquals(1, rows(DBPickupRequest.class, "pickupRequestId = 4 AND status = 2"));
        synchronized (host.backend) {
            assertEquals(2, deal(host, 4).status);
            assertEquals("Tot straks!", deal(host, 4).remark);
        }

        // A request has no pickup time yet: accepting it asks for one in FragMealOffer.
        row(lv, "Hachee").findViewById(R.id.buttonAccept).performClick();
        // peekNextStartedActivity reads the intent without taking it off the queue, leaving it in
        // place for host.follow.
        Intent intent = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(R.id.frag_meal_offer, intent.getIntExtra("fragmentId", 0));
        // The extra is 2, the id of the deal checked on the backend after the form is sent.
        assertEquals(2, intent.getIntExtra("PickupTime", 0));
        ActFragment_ offer = host.follow(ActFragment_.class);
        // In this mode the offer form shows the request text field, filled below as the remark.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.requestText).getVisibility());
        Calendar day = tomorrow();
        // Tomorrow's window is 17:00 to 18:30 with a submit time of 12:00; the assertions below
        // check only the window.
        pick(offer, R.id.pickupDate, day, 0, 0);
        pick(offer, R.id.pickupTimeEnd, null, 18, 30);
        pick(offer, R.id.pickupTimeStart, null, 17, 0);
        pick(offer, R.id.submitDate, day, 0, 0);
        pick(offer, R.id.submitTime, null, 12, 0);
        ((EditText) offer.findViewById(R.id.portions)).setText("2");
        ((EditText) offer.findViewById(R.id.requestText)).setText("Zonder ui, prima");
        // Submitting finishes the activity; polling isFinishing waits for the backend reply.
        offer.findViewById(R.id.actionbar_done).performClick();
        assertTrue(host.waitFor(offer::isFinishing, 10000));
        synchronized (host.backend) {
            StubBackend.Deal req = deal(host, 2);
            assertEquals(2, req.status);
            assertEquals("Zonder ui, prima", req.remark);
            StubBackend.PickupTime t = host.backend.pickupTimes.stream().filter(p -> p.id == req.pickupId).findFirst().get();
            assertEquals(date(day) + " 17:00:00", t.pickuptimeStart);
            assertEquals(date(day) + " 18:30:00", t.pickuptimeEnd);
            assertEquals(5, t.portionsTotal); // the 3 requested plus 2 more
            // Available is 5 total minus the 3 already taken by the accepted request, giving 2.
            assertEquals(2, t.portionsAvailable);
        }
        // The list reloads: the request is accepted, with its pickup time.
        assertTrue(host.waitFor(() -> row(lv, "Hachee") != null
                && image(row(lv, "Hachee"), R.id.statusImage) == R.drawable.request_status_accepted, 10000));
        assertEquals(View.GONE, row(lv, "Hachee").findViewById(R.id.buttonWrapperCook).getVisibility());
        assertEquals(View.GONE, row(lv, "Hachee").findViewById(R.id.requestImage).getVisibility());
        // One row for request 2 with status 2 and none with status 0 shows the row was updated in
        // place, not added twice.
        assertEquals(1, rows(DBPickupRequest.class, "pickupRequestId = 2 AND status = 2"));
        assertEquals(0, rows(DBPickupRequest.class, "pickupRequestId = 2 AND status = 0"));
    }

    @Test
    public void addressStringAndRequestFlag() {
        // The address is the meal's cook's; street and number only together.
        PickupRequest full = request("{id:1, meal:{id:5, user:{id:7, address:'Oudegracht', address_number:'120',"
                + " postal_code:'3511 AX', city:'Utrecht'}}, pickuptime:{id:9}}");
        // The meal and its cook must be stored first: the address is read back through the stored
        // meal.
        full.getMeal().saveToDB();
        assertEquals("Oudegracht 120, 3511 AX, Utrecht", DBPickupRequest.from(full).getAdressString());
        // isRequest follows the pickup time: present here gives false, absent in the next case
        // gives true.
        assertFalse(DBPickupRequest.from(full).isRequest());
        PickupRequest noNumber = request("{id:2, meal:{id:6, user:{id:8, address:'Biltstraat', postal_code:'3572 BC',"
                + " city:'Utrecht'}}}");
        noNumber.getMeal().saveToDB();
        // Without address_number the street is left out too, leaving only postal code and city.
        assertEquals("3572 BC, Utrecht", DBPickupRequest.from(noNumber).getAdressString());
        assertTrue(DBPickupRequest.from(noNumber).isRequest());
        PickupRequest noAddress = request("{id:3, meal:{id:7, user:{id:9, city:'Utrecht'}}}");
        noAddress.getMeal().saveToDB();
        // A city alone gives no address string at all.
        assertNull(DBPickupRequest.from(noAddress).getAdressString());
        // Meal 99 is never saved, so the result is null even though cook 7 is stored: the lookup
        // goes through the meal.
        assertNull(DBPickupRequest.from(request("{id:4, meal:{id:99, user:{id:7}}}")).getAdressString());
    }

    @Test
    public void saveToDBKeepsAStoredAddress() {
        // The first save, with flag true, stores cook 7 with an address, foodie 8 and pickup time
        // 9 tied to meal 5.
        request("{id:1, meal:{id:5, user:{id:7, profile_name:'Anna', address:'Oudegracht'}},"
                + " foodie:{id:8, profile_name:'Sanne'}, pickuptime:{id:9}}").saveToDB(true);
        // A copy without an address neither overwrites a stored user nor adds a second row.
        request("{id:1, meal:{id:5, user:{id:7, profile_name:'Anna B'}}, foodie:{id:8, profile_name:'Sanne B'}}")
                .saveToDB(false);
        assertEquals("Anna", user(7).getProfileName());
        assertEquals("Oudegracht", user(7).getAddress());
        // Foodie 8 was in the copy without an address as well, and keeps its first name.
        assertEquals("Sanne", user(8).getProfileName());
        // A copy with an address does overwrite.
        request("{id:1, meal:{id:5, user:{id:7, profile_name:'Anna C', address:'Kanaalstraat'}}}").saveToDB();
        assertEquals("Kanaalstraat", user(7).getAddress());
        // The where clause "1" matches every row: only users 7 and 8 exist.
        assertEquals(2, rows(DBUser.class, "1"));
        // One row per request id, with the flag of the last save; the pickup time is tied to the meal.
        assertEquals(1, rows(DBPickupRequest.class, "1"));
        // The final no-argument save is the last one, and the row ends with isFoodie false.
        assertFalse(new Select().from(DBPickupRequest.class).executeSingle().isFoodie());
        assertEquals(5, new Select().from(DBPickupTime.class).where("pickupId = 9").executeSingle().getMealId());
    }

    static PickupRequest request(String json) {
        // Gson's fromJson on a string parses leniently, which lets the tests write unquoted keys
        // and single-quoted values.
        return new Gson().fromJson(json, PickupRequest.class);
    }

    static DBUser user(int id) {
        return new Select().from(DBUser.class).where("userId = ?", id).executeSingle();
    }

    /** The confirm dialog of a row button: checks its title, types the remark and presses OK. */
    static void answer(String title, String remark) {
        // The latest dialog is the one the row button click has just opened, so this must run
        // right after the click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(remark);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    // Shared with CookMealsTest.

    /** Logs in as a previous login leaves it (id 0: logged out), starts ActDrawer_, lets the startup sync run
     * (as ActSplash posts it) until the user info and synced are in when given, then clicks the drawer row. */
    static ActDrawer_ open(AppHost host, int userId, ROWTAGS tag, BooleanSupplier synced) {
        // Id 0 skips the login and leaves the app logged out.
        if (userId != 0) {
            host.login(userId, "");
        }
        ActDrawer_ d = host.start(ActDrawer_.class, null);
        if (synced != null) {
            // The drawer leaves the row for "In de buurt" when the user info arrives, so that comes first.
            UserSynced user = new UserSynced();
            // Registered before the startup event is posted, so the user update cannot be missed.
            EventBus.getDefault().register(user);
            EventBus.getDefault().post(new EventAppStartup());
            // Waits for both the user update and the caller's own condition, up to 10 s.
            assertTrue(host.waitFor(() -> user.done && synced.getAsBoolean(), 10000));
        }
        drawerRow(d, tag).performClick();
        // Idling runs the work the row click posted, so the chosen screen is shown before
        // returning.
        shadowOf(getMainLooper()).idle();
        return d;
    }

    /**
     * Public with a public onEvent method because EventBus finds its subscriber methods by
     * reflection.
     */
    public static class UserSynced {
        /**
         * Volatile because the event may be delivered on a thread other than the one polling in
         * waitFor.
         */
        volatile boolean done;

        public void onEvent(EventDataUpdatedUser event) {
            done = true;
        }
    }

    static View drawerRow(ActDrawer d, ROWTAGS tag) {
        ListAdapter a = ((ListView) d.findViewById(R.id.left_drawer)).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // getView builds a fresh view for each position; tags are ROWTAGS constants, so
            // identity comparison is enough, and null comes back when no row carries the tag.
            View v = a.getView(i, null, null);
            if (v.getTag() == tag) {
                return v;
            }
        }
        return null;
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listView);
    }

    /** The shown row whose title starts with the text, or null. */
    static View row(ListView lv, String title) {
        // Only children currently laid out are searched, not the adapter's full data.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (text(lv.getChildAt(i), R.id.title).startsWith(title)) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int image(View v, int id) {
        // Reads, through the Robolectric shadow, the resource id the drawable was created from, so
        // it compares directly with R.drawable constants.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int rows(Class<? extends Model> c, String where) {
        // The where text is raw SQL; callers pass "1" to count every row of the table.
        return new Select().from(c).where(where).execute().size();
    }

    static StubBackend.Deal deal(AppHost host, int id) {
        // get throws if no deal has the id; callers hold the backend's monitor while reading.
        return host.backend.deals.stream().filter(x -> x.id == id).findFirst().get();
    }

    static Calendar tomorrow() {
        Calendar c = Calendar.getInstance();
        // Adds one calendar day to the current time, keeping the time of day, which the date
        // pickers ignore.
        c.add(Calendar.DATE, 1);
        return c;
    }

    static String date(Calendar c) {
        // Gives the date part of the stub's pickup times; the test appends the time, for example "
        // 17:00:00".
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Opens a date (day given) or time picker from its button and sets it. */
    static void pick(Activity a, int button, Calendar day, int hour, int minute) {
        a.findViewById(button).performClick();
        // The click posts the dialog's showing, so the looper is idled before the latest dialog is
        // taken.
        shadowOf(getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // A non-null day means a date picker, and hour and minute are then ignored; otherwise the
        // dialog is a time picker.
        if (day != null) {
            ((DatePickerDialog) picker).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                    day.get(Calendar.DAY_OF_MONTH));
        } else {
            ((TimePickerDialog) picker).updateTime(hour, minute);
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
