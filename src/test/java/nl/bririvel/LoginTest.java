/*
 * Drives login, settings and logout from the drawer's user row against the stub backend, with the
 * device location set before the drawer starts. row finds a drawer entry by tag, submit fills and
 * clicks the newest login dialog, settings opens the settings screen through the drawer, and
 * device looks up the backend's registered devices. Assertions read the shared prefs, the local
 * database tables and the backend's token and device lists.
 */
package nl.bririvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.bririvel.activities.ActDrawer;
import nl.bririvel.activities.ActDrawer_;
import nl.bririvel.activities.ActSettings;
import nl.bririvel.database.models.DBMeal;
import nl.bririvel.database.models.DBPickupRequest;

/** Log in through the drawer's user row, settings and log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    AppHost host;
    MyPrefs_ prefs;
    ActDrawer_ drawer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = new MyPrefs_(host.app);
        host.setLocation(52.0907, 5.1214);
        drawer = host.start(ActDrawer_.class, null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The loop has no upper bound, so the tag must belong to one of the adapter's rows.
     */
    View row(ActDrawer.ROWTAGS tag) {
        ListAdapter a = ((ListView) drawer.findViewById(R.id.left_drawer)).getAdapter();
        for (int i = 0; ; i++) {
            View v = a.getView(i, null, null);
            if (tag.equals(v.getTag())) return v;
        }
    }

    AlertDialog submit(String email, String password) {
        // Works on whichever dialog opened last, so a login dialog must already be showing.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.email)).setText(email);
        ((EditText) d.findViewById(R.id.password)).setText(password);
        d.findViewById(R.id.loginButton).performClick();
        return d;
    }

    boolean device(int userId) {
        // Backend lists are read under the backend's own lock, as every test here does before
        // touching them.
        synchronized (host.backend) {
            return host.backend.devices.stream().anyMatch(d -> d.userId == userId);
        }
    }

    ActSettings settings() {
        row(ActDrawer.ROWTAGS.SETTINGS).performClick();
        return host.follow(ActSettings.class);
    }

    @Test
    public void logIn() {
        row(ActDrawer.ROWTAGS.USER).performClick();
        int toasts = ShadowToast.shownToastCount();
        submit("anna@example.nl", "");
        assertEquals("Vul je e-mailadres en wachtwoord in", ShadowToast.getTextOfLatestToast());
        // An empty password gives the fill-in toast; waitFor staying false for a full second shows
        // that no further toast followed it.
        assertFalse(host.waitFor(() -> ShadowToast.shownToastCount() > toasts + 1, 1000));

        AlertDialog d = submit("anna@example.nl", "fout");
        assertTrue(host.waitFor(() -> "Onjuist e-mailadres of wachtwoord".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(d.isShowing());
        assertFalse(prefs.loggedIn().get());

        // The surrounding spaces must be dropped, since the stored e-mail checked below has none.
        submit(" anna@example.nl ", "geheim1");
        assertTrue(host.waitFor(() -> prefs.loggedIn().get(), 5000));
        assertFalse(d.isShowing());
        synchronized (host.backend) {
            assertEquals(Integer.valueOf(1), host.backend.tokens.get(prefs.accessToken().get()));
        }
        // Expected validity is now plus 14 days, 14 × 86 400 000 = 1 209 600 000 ms, with 60 s
        // slack for the time the login took.
        assertEquals(System.currentTimeMillis() + 14 * 86400000L, prefs.accessTokenValidUntil().get(), 60000);
        assertEquals(1L, (long) prefs.userId().get());
        assertEquals("Anna de Vries", prefs.username().get());
        assertEquals("anna@example.nl", prefs.email().get());
        assertEquals("geheim1", prefs.password().get());

        // the drawer shows the user, with the meal count once MyService fetched the user info
        assertTrue(StartTest.text(row(ActDrawer.ROWTAGS.USER)).startsWith("Anna de Vries\n"));
        // The meal count shows later than the name, so this waits up to 8 s for it, together with
        // user 1's device registration and seven local meals with cook_id 1.
        assertTrue(host.waitFor(() -> StartTest.text(row(ActDrawer.ROWTAGS.USER)).contains("7 maaltijden gedeeld")
                && device(1) && new Select().from(DBMeal.class).where("cook_id = ?", 1).execute().size() == 7, 8000));
    }

    @Test
    public void settingsAndLogOut() {
        row(ActDrawer.ROWTAGS.USER).performClick();
        submit("anna@example.nl", "geheim1");
        assertTrue(host.waitFor(() -> device(1) && !prefs.gcmRegId().get().isEmpty()
                && StartTest.rows(DBPickupRequest.class) == 2 && StartTest.rows(DBMeal.class) >= 7
                && StartTest.text(row(ActDrawer.ROWTAGS.USER)).contains("7 maaltijden gedeeld"), 8000));
        host.settle(500); // the last fetches are stored too

        ActSettings s = settings();
        ListPreference radius = (ListPreference) s.findPreference("searchRadius");
        assertEquals("10 km", radius.getSummary());
        // Position 1 of the settings list opens the radius ListPreference; its option 2 is 25 km,
        // which both the summary and the stored int must show.
        s.getListView().performItemClick(null, 1, 1);
        host.settle(200); // the list is laid out, so the choice dismisses the dialog
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(host.waitFor(() -> "25 km".equals(radius.getSummary()), 2000));
        assertEquals(25, (int) prefs.searchRadius().get());

        // A busy device starts background work late: logging out still unregisters the device.
        ScheduledExecutorService background = (ScheduledExecutorService) BackgroundExecutor.DEFAULT_EXECUTOR;
        // Until the executor is put back, each background task is handed to the original executor
        // 100 ms late; restoring it right after the click delays only the work that the logout
        // starts.
        BackgroundExecutor.setExecutor((Executor) task -> background.schedule(task, 100, TimeUnit.MILLISECONDS));
        s.getListView().performItemClick(null, 0, 0);
        BackgroundExecutor.setExecutor(background);
        // These checks run straight after the click, so the toast, the finishing screen, the
        // cleared prefs, the empty tables and the reset drawer row are all expected before any
        // delayed task has run.
        assertEquals("Je bent uitgelogd", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        assertFalse(prefs.loggedIn().get());
        assertEquals("", prefs.accessToken().get());
        assertEquals(0, StartTest.rows(DBPickupRequest.class));
        assertEquals(0, StartTest.rows(DBMeal.class));
        assertEquals("Niet ingelogd\nKlik hier om in te loggen\n", StartTest.text(row(ActDrawer.ROWTAGS.USER)));
        // Only the unregistration is waited for, up to 3 s, because it is part of the delayed
        // background work.
        assertTrue("device still registered", host.waitFor(() -> !device(1), 3000));
        assertEquals("", prefs.gcmRegId().get());

        // A second logout, with nobody logged in, must give only the not-logged-in toast.
        settings().getListView().performItemClick(null, 0, 0);
        assertEquals("Je bent niet ingelogd", ShadowToast.getTextOfLatestToast());
    }
}
