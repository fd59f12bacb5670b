/*
 * Drives the app under Robolectric from the splash screen and checks how a stored login is handled
 * at start, with a new host and preferences for each test. Each test seeds the preferences with
 * loggedIn, which also registers the token with the backend. It then starts the splash activity
 * and waits for the drawer that the splash hands over to. The assertions read the preferences, the
 * backend's token map, the visible view text and the ActiveAndroid tables that the start-up sync
 * fills.
 */
package nl.bririvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nl.bririvel.activities.ActDrawer_;
import nl.bririvel.activities.ActSplash_;
import nl.bririvel.database.models.DBFoodCategorie;
import nl.bririvel.database.models.DBFoodType;
import nl.bririvel.database.models.DBPickupRequest;

/** Start, beta code and ActSplash's token rules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * One hour in milliseconds. Token lifetimes around the three-day limit are written with it: 71
     * * H is just under three days and 73 * H just over.
     */
    static final long H = 3600000L;
    AppHost host;
    MyPrefs_ prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = new MyPrefs_(host.app);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** As a login as Anna left it: the token still known to the backend, valid for the given time. */
    void loggedIn(String token, long validFor, String password) {
        // The token map is only touched while holding the backend object's lock, here and in
        // tokens(), because the running app can reach the backend while the test reads it.
        synchronized (host.backend) {
            host.backend.tokens.put(token, 1);
        }
        // The stored password is what a refresh would log in with. A password the backend does not
        // accept therefore makes the refresh fail, which tokenRules relies on.
        prefs.edit().loggedIn().put(true).accessToken().put(token)
                .accessTokenValidUntil().put(System.currentTimeMillis() + validFor).userId().put(1L)
                .username().put("Anna de Vries").email().put("anna@example.nl").password().put(password).apply();
    }

    ActDrawer_ splashToDrawer() {
        host.start(ActSplash_.class, null);
        // A one-element array lets the lambda hand the found activity out. The drawer must appear
        // within 10000 ms, or the assertion fails.
        ActDrawer_[] drawer = new ActDrawer_[1];
        assertTrue(host.waitFor(() -> (drawer[0] = host.follow(ActDrawer_.class)) != null, 10000));
        return drawer[0];
    }

    int tokens() {
        synchronized (host.backend) {
            return host.backend.tokens.size();
        }
    }

    static String text(View v) {
        // Collects the text of every TextView under v, depth first, each followed by a newline.
        // Other leaf views add nothing, so a contains check sees all text on screen.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static int rows(Class<? extends com.activeandroid.Model> type) {
        return new Select().from(type).execute().size();
    }

    @Test
    public void startRefreshesTokenNearExpiryAndSyncs() {
        host.setLocation(52.0907, 5.1214);
        // A validity of 71 hours is under the three-day limit, so the splash must replace this
        // token rather than keep it.
        loggedIn("oud", 71 * H, "geheim1");
        ActDrawer_ drawer = splashToDrawer();

        String token = prefs.accessToken().get();
        assertNotEquals("oud", token);
        synchronized (host.backend) {
            assertEquals(Integer.valueOf(1), host.backend.tokens.get(token));
        }
        // The new expiry must be fourteen days from now, with one minute allowed for the time the
        // start itself took.
        assertEquals(System.currentTimeMillis() + 14 * 24 * H, prefs.accessTokenValidUntil().get(), 60000);
        assertTrue(prefs.loggedIn().get());

        assertEquals("In de buurt", drawer.getSupportActionBar().getTitle());
        View root = drawer.getWindow().getDecorView();
        assertTrue(host.waitFor(() -> text(root.findViewById(R.id.listView)).contains("Hutspot met klapstuk"), 5000));

        // EventAppStartup: MyService fetched the user (drawer row), types, categories and pickup requests
        ListView menu = (ListView) drawer.findViewById(R.id.left_drawer);
        View user = menu.getAdapter().getView(0, null, menu);
        // The sync finishes asynchronously, so all results are awaited together: the user's row
        // text, 4 food types, 5 categories and pickup request 1 stored with foodie 0.
        assertTrue(host.waitFor(() -> text(user).contains("7 maaltijden gedeeld") && rows(DBFoodType.class) == 4
                && rows(DBFoodCategorie.class) == 5 && new Select().from(DBPickupRequest.class)
                .where("pickupRequestId = ? AND foodie = 0", 1).executeSingle() != null, 8000));
        assertTrue(text(user).startsWith("Anna de Vries"));
    }

    @Test
    public void betaCode() {
        ActSplash_ splash = host.start(ActSplash_.class, null);
        EditText code = (EditText) splash.findViewById(R.id.codeField);
        View send = splash.findViewById(R.id.send_button);
        // An empty code and a wrong code must both show the same refusal toast and leave
        // canEnterBeta false.
        for (String wrong : new String[]{"", "12345"}) {
            code.setText(wrong);
            send.performClick();
            assertEquals("Ongeldige beta code", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(prefs.canEnterBeta().get());

        // The surrounding spaces are accepted, so the entered code is trimmed before it is
        // compared.
        code.setText(" 15089 ");
        send.performClick();
        assertEquals("Beta code geaccepteerd!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.canEnterBeta().get());

        // init started the app and the accepted code started it once more: the drawer opens once, from
        // whichever start ends first; the wrong codes started nothing
        int[] starts = {0};
        // Drains every started activity recorded so far until at least one appears. settle(2500)
        // then gives a late second start time to show up before the count must be exactly one.
        assertTrue(host.waitFor(() -> {
            while (shadowOf(host.app).getNextStartedActivity() != null) starts[0]++;
            return starts[0] >= 1;
        }, 10000));
        host.settle(2500);
        while (shadowOf(host.app).getNextStartedActivity() != null) starts[0]++;
        assertEquals(1, starts[0]);
    }

    @Test
    public void tokenRules() {
        // valid for over three days: kept, no request
        loggedIn("lang", 73 * H, "geheim1");
        int before = tokens();
        assertNotNull(splashToDrawer());
        assertEquals("lang", prefs.accessToken().get());
        assertEquals(before, tokens());
        assertTrue(prefs.loggedIn().get());

        // expired and the refresh fails (the password changed): logged out, yet the app starts
        loggedIn("verlopen", -H, "fout");
        assertNotNull(splashToDrawer());
        assertFalse(prefs.loggedIn().get());
        assertEquals("", prefs.accessToken().get());
        assertEquals(0L, (long) prefs.accessTokenValidUntil().get());
    }
}
