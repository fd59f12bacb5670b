/*
 * Tests the background service's fetch chains by posting events on the default EventBus and
 * recording every event it posts back in an Events subscriber. Each test seeds the StubBackend
 * under its monitor, writes login preferences directly through loggedIn, then polls the recorded
 * event counts and the ActiveAndroid tables. Paging, rollback of a failed page, refresh events,
 * the startup cleanup of old pickups and device registration are each checked by counting rows by
 * id, user and the foodie flag.
 */
package nl.bririvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.stub.StubBackend;
import nl.bririvel.database.models.DBFavor;
import nl.bririvel.database.models.DBMeal;
import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.database.models.DBPickupTime;
import nl.bririvel.database.models.DBUser;
import nl.bririvel.events.EventAppStartup;
import nl.bririvel.events.EventDataUpdatedFavorList;
import nl.bririvel.events.EventDataUpdatedMyMeals;
import nl.bririvel.events.EventDataUpdatedPickupRequestList;
import nl.bririvel.events.EventDataUpdatedUser;
import nl.bririvel.events.EventRefreshMealsCook;
import nl.bririvel.events.EventRefreshRequest;
import nl.bririvel.events.EventUserLoggedIn;

/** MyService's fetch chains, transactions, refresh events, cleanup and device registration. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Milliseconds in one hour.
     */
    static final long H = 3600000L;
    AppHost host;
    MyPrefs_ prefs;
    /**
     * Registered in setUp, so it sees every event posted during a test.
     */
    final Events events = new Events();

    public static class Events {
        final List<Object> list = new ArrayList<>();

        /**
         * Taking Object, this method is matched by events of every class, which the counters below
         * rely on.
         */
        public void onEvent(Object e) {
            list.add(e);
        }

        int n(Class<?> type) {
            return (int) list.stream().filter(type::isInstance).count();
        }

        <T> T last(Class<T> type) {
            // The reduction keeps the most recent event of the type; get throws if none was
            // posted.
            return type.cast(list.stream().filter(type::isInstance).reduce((a, b) -> b).get());
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = new MyPrefs_(host.app);
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    void loggedIn(int userId) {
        synchronized (host.backend) {
            // Maps token "t" + id to the user in the stub, matching the access token stored in the
            // prefs below.
            host.backend.tokens.put("t" + userId, userId);
        }
        // Marks the user logged in with that token valid for 14 days, so the service can fetch
        // without a login call.
        prefs.edit().loggedIn().put(true).accessToken().put("t" + userId)
                .accessTokenValidUntil().put(System.currentTimeMillis() + 14 * 24 * H).userId().put((long) userId).apply();
    }

    /** Gives Anna 12 meals and 12 pickup requests (deals 101-110 and the seed's 1 and 3): two pages each. */
    void twoPagesForAnna() {
        synchronized (host.backend) {
            for (int i = 101; i <= 110; i++) {
                StubBackend.Deal d = new StubBackend.Deal();
                d.id = i;
                d.mealId = 1;
                // Every extra deal is on meal 1 and pickup 1 for foodie 5, so all of them land on
                // the cook's list.
                d.pickupId = 1;
                d.foodieId = 5;
                d.portions = 1;
                host.backend.deals.add(d);
            }
            for (int i = 101; i <= 105; i++) {
                StubBackend.Meal m = new StubBackend.Meal();
                m.id = i;
                m.cookId = 1;
                m.typeId = 1;
                m.categoryId = 2;
                m.title = "Extra " + i;
                m.request = 1;
                host.backend.meals.add(m);
            }
        }
    }

    /**
     * Counts in a fixed order: pickup list, favor list, user, my meals.
     */
    String counts() {
        return events.n(EventDataUpdatedPickupRequestList.class) + " " + events.n(EventDataUpdatedFavorList.class)
                + " " + events.n(EventDataUpdatedUser.class) + " " + events.n(EventDataUpdatedMyMeals.class);
    }

    static int rows(Class<? extends com.activeandroid.Model> type, String where, Object... args) {
        // The args are bound to the '?' placeholders of the where text.
        return new Select().from(type).where(where, args).execute().size();
    }

    static DBPickupRequest request(int id) {
        return new Select().from(DBPickupRequest.class).where("pickupRequestId = ?", id).executeSingle();
    }

    @Test
    public void loginFetchesEveryPage() {
        twoPagesForAnna();
        loggedIn(1);
        EventBus.getDefault().post(new EventUserLoggedIn());
        // each chain posts its event once, after its last page (two pickup chains: foodie and cook)
        String done = "2 1 1 1";
        assertTrue(host.waitFor(() -> done.equals(counts()), 10000));
        // Settling and checking again shows that no chain posts a late extra event after its last
        // page.
        host.settle(300);
        assertEquals(done, counts());
        assertEquals(12, rows(DBPickupRequest.class, "foodie = 0"));
        assertEquals(0, rows(DBPickupRequest.class, "foodie = 1"));
        assertEquals(12, rows(DBFavor.class, "userId = ?", 1));
        // Twelve favors are stored across two pages, but the event holds only the second page's 2
        // items; the user's meals likewise.
        assertEquals(2, events.last(EventDataUpdatedFavorList.class).getFavorList().getItems().size());
        assertEquals(2, events.last(EventDataUpdatedUser.class).getUser().getMeals().size());
        assertEquals(12, rows(DBMeal.class, "cook_id = ?", 1));
        assertEquals(12, new Select().from(DBUser.class).where("userId = ?", 1).executeSingle().getMealsCount());
    }

    @Test
    public void failingPageIsRolledBackAndRefreshRefetches() {
        twoPagesForAnna();
        loggedIn(1);
        // Row 999 keeps the default cook-side flag and row 998 is marked foodie, so the refresh
        // below can be seen clearing only the cook side.
        DBPickupRequest stale = new DBPickupRequest(999, "", 1, 0, 1, 5, 1, 0, "pickup");
        stale.save();
        DBPickupRequest mine = new DBPickupRequest(998, "", 1, 0, 2, 1, 8, 0, "pickup");
        mine.setFoodie(true);
        mine.save();
        // the sixth request of page 0 (deals 110 down to 101) cannot be stored
        ActiveAndroid.getDatabase().execSQL("CREATE TRIGGER fail BEFORE INSERT ON PickupRequests"
                + " WHEN NEW.pickupRequestId = 105 BEGIN SELECT RAISE(ABORT, 'fail'); END");

        EventBus.getDefault().post(new EventRefreshRequest(ApiCall.MEAL_DEALS_COOK));
        // Checked without waiting, so the cook-side rows are cleared at the time of the post,
        // before any page arrives.
        assertNull(request(999));
        assertNotNull(request(998));
        assertTrue(host.waitFor(() -> events.n(EventDataUpdatedPickupRequestList.class) == 2, 10000));
        // All ten requests of the failed page are gone, though five were inserted before 105,
        // while 1 and 3 from the other page are stored.
        for (int id = 101; id <= 110; id++) assertNull(request(id));
        assertNotNull(request(1));
        assertNotNull(request(3));

        EventBus.getDefault().post(new EventRefreshMealsCook("menu"));
        assertTrue(host.waitFor(() -> events.n(EventDataUpdatedMyMeals.class) == 1, 10000));
        // The meals refresh for the cook still stores all 12 meals, unaffected by the failed
        // pickup page.
        assertEquals(12, rows(DBMeal.class, "cook_id = ?", 1));

        EventBus.getDefault().post(new EventRefreshRequest(ApiCall.COOK_FAVORS, 2));
        assertTrue(host.waitFor(() -> events.n(EventDataUpdatedFavorList.class) == 1, 10000));
        // Refreshing favors for user 2 stores that user's 3 rows.
        assertEquals(3, rows(DBFavor.class, "userId = ?", 2));
    }

    @Test
    public void startupRegistersDeviceAndCleansUpOldPickups() {
        loggedIn(4);
        long now = System.currentTimeMillis();
        for (int id : new int[]{901, 902}) {
            // Request 901's pickup ended 50 hours ago and 902's 46 hours ago; only 901 is removed,
            // so the cleanup cutoff lies between those two ages.
            String end = MyConstants.INCOMMING_DATE_FORMATTER.format(new Date(now - (id == 901 ? 50 : 46) * H));
            new DBPickupTime(id, 1, end, end, end, 1, 1).save();
            new DBPickupRequest(id, "", 1, 2, 1, 4, 1, id, "pickup").save();
        }
        EventBus.getDefault().post(new EventAppStartup());
        // Waits until a registration id is stored in the prefs and the old request is gone.
        assertTrue(host.waitFor(() -> !prefs.gcmRegId().get().isEmpty() && request(901) == null, 10000));
        assertNotNull(request(902));
        synchronized (host.backend) {
            // The stub must hold a device for user 4 with the same registration id as the prefs.
            assertTrue(host.backend.devices.stream().anyMatch(d -> d.userId == 4 && d.registrationId.equals(prefs.gcmRegId().get())));
        }
    }
}
