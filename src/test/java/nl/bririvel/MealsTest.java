/*
 * Tests the meal lists the drawer shows: nearby meals with paging and filters, meals near a
 * logged-in user's home and meals around a searched place, along with RowMealView binding on its
 * own. The static helpers open, list, rows, meal and text also serve MealDetailTest. Each list
 * test sets the location or login on a fresh AppHost where needed, opens the app through the
 * splash, and polls with waitFor until the list or header text reaches the expected state.
 */
package nl.bririvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import de.greenrobot.event.EventBus;
import nl.bririvel.activities.ActDrawer;
import nl.bririvel.activities.ActDrawer_;
import nl.bririvel.activities.ActSplash_;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.events.EventUserLoggedIn;
import nl.bririvel.backend.stub.StubBackend;
import nl.bririvel.views.RowMealView;
import nl.bririvel.views.RowMealView_;

/** Meals nearby, meals near home, search by place; RowMealView's branches. */
@RunWith(RobolectricTestRunner.class)
public class MealsTest {
    AppHost host;
    ActDrawer_ drawer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The app's start: splash (posts the device location) → drawer on "In de buurt"; the splash is then stopped. */
    static ActDrawer_ open(AppHost host) {
        ActivityController<ActSplash_> splash = Robolectric.buildActivity(ActSplash_.class).setup();
        // A one-element array lets the lambda hand the drawer out, since a lambda cannot assign a
        // local variable.
        ActDrawer_[] d = new ActDrawer_[1];
        // follow is asked repeatedly, for up to 10 s, until it yields a drawer, and the last value
        // it gave is kept in d.
        assertTrue(host.waitFor(() -> (d[0] = host.follow(ActDrawer_.class)) != null, 10000));
        splash.pause().stop();
        return d[0];
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listView);
    }

    static int rows(Activity a) {
        // An unset adapter counts as zero rows, and that is how an empty result shows here.
        return list(a).getAdapter() == null ? 0 : list(a).getAdapter().getCount();
    }

    static Meal meal(Activity a, int i) {
        return (Meal) list(a).getAdapter().getItem(i);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static <T extends View> T find(View v, Class<T> c) {
        // Depth-first: a view matching the class is returned before its children are searched, and
        // the first match in child order wins; returns null when none is found.
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    void clickDrawerRow(ActDrawer.ROWTAGS tag) {
        ListView menu = (ListView) drawer.findViewById(R.id.left_drawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            // Tags are compared by identity, which holds for the enum constants, and every
            // matching row is clicked.
            if (row.getTag() == tag) row.performClick();
        }
    }

    void search(String place) {
        // The SearchView needs 100 ms after the menu click to be in the window; setQuery with true
        // also submits the query.
        drawer.findViewById(R.id.menu_search).performClick();
        host.settle(100);
        find(drawer.getWindow().getDecorView(), SearchView.class).setQuery(place, true);
    }

    @Test
    public void nearbyListsMealsAndLoadsPage2OnScroll() {
        host.setLocation(52.0907, 5.1214);
        drawer = open(host);
        assertTrue(host.waitFor(() -> rows(drawer) == 10, 10000));
        assertEquals("Hutspot met klapstuk", meal(drawer, 0).getTitle());
        // Selecting the tenth row scrolls to the end of the first page, which loads the second; 14
        // rows means that page held 4 more meals.
        list(drawer).setSelection(9);
        assertTrue(host.waitFor(() -> rows(drawer) == 14, 10000));
        assertEquals("Couscous met geroosterde groenten", meal(drawer, 13).getTitle());

        // A login that completes while the loaded list shows (the dialog stores the login, then posts the event)
        // keeps its rows, without the last page a second time.
        host.login(4, "sanne@example.nl");
        EventBus.getDefault().post(new EventUserLoggedIn());
        // waitFor staying false for 2 s shows the count never left 14.
        assertFalse(host.waitFor(() -> rows(drawer) != 14, 2000));
    }

    @Test
    public void filterMenuShowsOnlyMealsOnRequest() {
        host.setLocation(52.0907, 5.1214);
        drawer = open(host);
        assertTrue(host.waitFor(() -> rows(drawer) == 10, 10000));
        shadowOf(drawer).clickMenuItem(R.id.menu_filter_verzoek);
        // The request filter leaves 4 meals, each labelled as on request; the current filter
        // brings back 10, all with a pickup time.
        assertTrue(host.waitFor(() -> rows(drawer) == 4, 10000));
        for (int i = 0; i < 4; i++) {
            RowMealView row = (RowMealView) list(drawer).getAdapter().getView(i, null, list(drawer));
            assertEquals("Op verzoek", ((TextView) row.findViewById(R.id.labelDate)).getText().toString());
        }
        shadowOf(drawer).clickMenuItem(R.id.menu_filter_actueel);
        assertTrue(host.waitFor(() -> rows(drawer) == 10, 10000));
        for (int i = 0; i < 10; i++) assertNotNull(meal(drawer, i).getPickuptime());
    }

    @Test
    public void withoutLocationATapRetriesWithAFreshFix() {
        drawer = open(host);
        // No location was set, so the list reports that it found none.
        assertTrue(host.waitFor(() -> text(drawer, R.id.headText).equals("Geen locatie gevonden"), 10000));
        host.setLocation(52.0907, 5.1214);
        // Tapping the empty view asks for a new fix and the header shows the wait;
        // simulateLocation then delivers the last known GPS position set just before.
        drawer.findViewById(R.id.emptyView).performClick();
        assertTrue(host.waitFor(() -> text(drawer, R.id.headText).equals("Locatie wordt opgevraagd"), 5000));
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        assertTrue(host.waitFor(() -> rows(drawer) == 10, 10000));
        assertEquals("Hutspot met klapstuk", meal(drawer, 0).getTitle());
    }

    @Test
    public void homeAsksToLogInThenListsMealsNearHome() {
        drawer = open(host);
        clickDrawerRow(ActDrawer.ROWTAGS.HOME);
        // Without a login, opening Home gives the not-logged-in header, and tapping the empty view
        // brings up the login dialog filled in below.
        assertTrue(host.waitFor(() -> text(drawer, R.id.headText).equals("Je bent niet ingelogd"), 10000));
        drawer.findViewById(R.id.emptyView).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.email)).setText("sanne@example.nl");
        ((EditText) login.findViewById(R.id.password)).setText("geheim4");
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(host.waitFor(() -> rows(drawer) == 10, 10000));
        // Measured from Sanne's home on the Biltstraat, not from a device location (there is none).
        assertEquals(1.09, meal(drawer, 0).getDistance(), 0.01);
    }

    @Test
    public void homeWithoutMealsNearbyStaysEmpty() {
        host.login(5, "tom@example.nl");
        drawer = open(host);
        clickDrawerRow(ActDrawer.ROWTAGS.HOME);
        // Waits for the fetch log line rather than a row count, because zero rows is also the
        // state before the fetch has finished.
        assertTrue(host.waitFor(() -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.equals("0 meals fetched from server")), 10000));
        host.settle(100);
        assertEquals(0, rows(drawer));
        // With no meals, the empty view stays hidden here, unlike the search that finds nothing.
        assertEquals(View.GONE, drawer.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void searchShowsMealsAroundThePlace() {
        host.setLocation(52.3676, 4.9041);
        drawer = open(host);
        // At this position the nearby list holds 2 meals; searching a place replaces them with the
        // meals around that place and sets the action bar title.
        assertTrue(host.waitFor(() -> rows(drawer) == 2, 10000));
        search("Utrecht");
        assertTrue(host.waitFor(() -> rows(drawer) == 10, 10000));
        assertEquals("Utrecht", drawer.getSupportActionBar().getTitle());
        assertEquals("Hutspot met klapstuk", meal(drawer, 0).getTitle());
        search("Atlantis");
        assertTrue(host.waitFor(() -> text(drawer, R.id.headText).equals("Geen maaltijden gevonden"), 10000));
        // An unknown place clears the adapter and shows the empty view with the no-meals text.
        assertNull(list(drawer).getAdapter());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void failedLaterPageIsFetchedAgainOnTheNextScroll() {
        synchronized (host.backend) {
            // 8 more meals north of the centre: positions 15-22, the first two (the second page) with an unknown cook.
            for (int i = 0; i < 8; i++) {
                StubBackend.Meal m = new StubBackend.Meal();
                m.id = 100 + i;
                // Cook id 99 is what makes fetching the second page fail with 404; once those
                // meals get cook 1 again, the same page can load.
                m.cookId = i < 2 ? 99 : 1;
                m.typeId = m.categoryId = m.request = 1;
                m.title = "Extra " + i;
                m.place = "Utrecht";
                // Integer division i / 6 is 0 for Extra 0 to 5 and 1 for Extra 6 and 7, which puts
                // those two 0.01 degree further north, at 52.15 instead of 52.14.
                m.lat = 52.14 + i / 6 * 0.01;
                m.lng = 5.1214;
                host.backend.meals.add(m);
            }
        }
        host.setLocation(52.0907, 5.1214);
        drawer = open(host);
        assertTrue(host.waitFor(() -> rows(drawer) == 10, 10000));
        // Scrolling to the tenth row asks for the second page, which fails.
        list(drawer).setSelection(9);
        assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("GsonRequest").stream()
                .anyMatch(l -> l.msg.equals("Error code: 404")), 10000));
        synchronized (host.backend) {
            host.backend.meals.forEach(m -> m.cookId = m.cookId == 99 ? 1 : m.cookId);
        }
        assertTrue(host.waitFor(() -> {
            // Each poll scrolls to the current last row, so the failed page is asked for again,
            // followed by the rest, until all 22 rows are loaded.
            list(drawer).setSelection(rows(drawer) - 1);
            return rows(drawer) == 22;
        }, 10000));
        assertEquals("Extra 7", meal(drawer, 21).getTitle());
    }

    @Test
    public void rowShowsSoldOutOnRequestAndMiles() {
        RowMealView row = RowMealView_.build(host.app);
        TextView date = (TextView) row.findViewById(R.id.labelDate);
        String times = "'2030-01-01 12:00:00',pickuptime_end:'2030-01-01 13:00:00',request_until:'2030-01-01 11:30:00'";
        // Gson's reader accepts the unquoted names and single quotes used in these JSON strings.
        row.bind(new Gson().fromJson("{title:'soep',place:'UTRECHT',distance:10,request:1,pickuptime:{id:4,"
                + "portions_available:0,portions_total:5,pickuptime_start:" + times + "}}", Meal.class), false);
        // With no portions left the date label says sold out and both the portion label and the
        // request icon are hidden, even though the request flag is set.
        assertEquals("Uitverkocht!", date.getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.labelPortions).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.requestImage).getVisibility());
        // The place is shown capitalised, UTRECHT as Utrecht, and the distance has one decimal.
        assertEquals("Utrecht, 10.0 km", ((TextView) row.findViewById(R.id.location)).getText().toString());

        new MyPrefs_(host.app).edit().distanceMetric().put("mi").apply();
        row.bind(new Gson().fromJson("{title:'taart',place:'Zeist',distance:10,request:1}", Meal.class), false);
        assertEquals("Op verzoek", date.getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.requestImage).getVisibility());
        // With the metric set to miles, 10 km shows as 6.2 mijl (10 × 0.621 ≈ 6.21); without a
        // pickup time the meal is on request and its icon shows.
        assertEquals("Zeist, 6.2 mijl", ((TextView) row.findViewById(R.id.location)).getText().toString());

        // With the description shown, a meal's request text shows, and the next meal without one hides it again.
        TextView requestText = (TextView) row.findViewById(R.id.extraRequestInfo);
        row.bind(new Gson().fromJson("{title:'taart',place:'Zeist',request:1,request_text:'Een dag vooraf'}", Meal.class), true);
        assertEquals(View.VISIBLE, requestText.getVisibility());
        row.bind(new Gson().fromJson("{title:'soep',place:'Zeist',request:1}", Meal.class), true);
        assertEquals(View.GONE, requestText.getVisibility());
    }

    @Test
    public void rowBoundToAMealWithoutImageKeepsThePlaceholder() throws Exception {
        String images = host.backend.apiUrl().replace("api/", "images/");
        synchronized (host.backend) {
            host.backend.images.put("/images/taart.png", CookMealsTest.png());
            host.backend.images.put("/images/quiche.png", CookMealsTest.png());
        }
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RowMealView row = RowMealView_.build(a);
        a.setContentView(row);
        ImageView image = (ImageView) row.findViewById(R.id.image);
        row.bind(new Gson().fromJson("{title:'taart',place:'Zeist',image:'" + images + "taart.png'}", Meal.class), false);
        // A resource id of -1 means the drawable was not created from a resource, so the
        // downloaded image has replaced the placeholder.
        assertTrue(host.waitFor(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == -1, 5000));

        // The row is bound to another meal, and before its image shows, to a meal without one.
        row.bind(new Gson().fromJson("{title:'quiche',place:'Zeist',image:'" + images + "quiche.png'}", Meal.class), false);
        // Binding soep before quiche's image arrives must keep that late download out of the row.
        row.bind(new Gson().fromJson("{title:'soep',place:'Zeist'}", Meal.class), false);
        // One second gives the quiche download time to finish, so a late result would have shown
        // by now.
        host.settle(1000);
        assertEquals(R.drawable.placeholder_meal_big, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
