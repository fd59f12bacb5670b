/*
 * Drives the cook's screens against the stub backend: the my-meals list with its filter menu,
 * search and per-meal dialog, the add and edit form with its fee display, image picking and
 * posting, the offer form's time checks, and the thanks list with its logged-out and empty states.
 * Each test gets a fresh AppHost, stopped afterwards, and waits on the main looper with waitFor
 * because loading and posting run in the background. Backend state is read inside synchronized
 * (host.backend), the lock AppHost.login also takes. The last tests feed the fee display and
 * AdapterMyMeals hand-made inputs.
 */
package nl.bririvel;

import static android.os.Looper.getMainLooper;
import static nl.bririvel.PickupsTest.list;
import static nl.bririvel.PickupsTest.open;
import static nl.bririvel.PickupsTest.pick;
import static nl.bririvel.PickupsTest.row;
import static nl.bririvel.PickupsTest.rows;
import static nl.bririvel.PickupsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import nl.bririvel.activities.ActDrawer.ROWTAGS;
import nl.bririvel.activities.ActDrawer_;
import nl.bririvel.activities.ActFragment_;
import nl.bririvel.adapters.AdapterMyMeals;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.backend.stub.StubBackend;
import nl.bririvel.database.models.DBFoodCategorie;
import nl.bririvel.database.models.DBFoodType;
import nl.bririvel.database.models.DBMeal;
import nl.bririvel.fragments.FragMealAddEdit;
import nl.bririvel.fragments.FragMealsCook;

/** My meals, add, edit and offer a meal, my thanks; the fee rules and AdapterMyMeals' filter. */
@RunWith(RobolectricTestRunner.class)
public class CookMealsTest {
    /**
     * Rebuilt before each test, so the backend, bus and services start fresh.
     */
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Stops the service and the stub backend, so the next test's host can start its own.
        host.stop();
    }

    @Test
    public void myMealsFilterSearchAndChoice() {
        ActDrawer_ d = open(host, 1, ROWTAGS.MYMEALS, null);
        ListView lv = list(d);
        // User 1 has seven meals in the stub data; the request filter below leaves the two marked
        // for requests, in list order.
        assertTrue(host.waitFor(() -> count(lv) == 7, 10000));
        shadowOf(d).clickMenuItem(R.id.menu_filter_verzoek);
        assertTrue(host.waitFor(() -> count(lv) == 2, 10000));
        assertEquals("Appeltaart met slagroom", ((DBMeal) lv.getAdapter().getItem(0)).getTitle());
        assertEquals("Pannenkoeken met spek en stroop", ((DBMeal) lv.getAdapter().getItem(1)).getTitle());
        shadowOf(d).clickMenuItem(R.id.menu_filter_alles);
        assertTrue(host.waitFor(() -> count(lv) == 7, 10000));

        // The user opens and closes the drawer; the bar then shows the screen's title.
        shadowOf(d).clickMenuItem(android.R.id.home);
        // Each home click toggles the drawer, and slide runs its animation so the drawer really
        // finishes opening and then closing before the title is read.
        slide(d);
        shadowOf(d).clickMenuItem(android.R.id.home);
        slide(d);
        assertEquals("Mijn maaltijden", d.getSupportActionBar().getTitle());
        // The search filters the loaded meals; back ends the search.
        search(d, "soep");
        // Two of the loaded meals contain "soep"; while the search is active, the query is the bar
        // title.
        assertEquals(2, count(lv));
        assertEquals("soep", d.getSupportActionBar().getTitle());
        // Back clears the search and restores both the full list and the screen title.
        d.onBackPressed();
        assertEquals(7, count(lv));
        assertEquals("Mijn maaltijden", d.getSupportActionBar().getTitle());
        // choose taps a child view of the list, so the Hutspot row must be laid out first.
        assertTrue(host.waitFor(() -> row(lv, "Hutspot") != null, 5000));

        // Dialog item 0 starts the offer screen with the meal parcelled under Meal.TAG; item 1
        // starts the edit form with operation type 2.
        Intent offer = choose(lv, "Hutspot", 0);
        assertEquals(R.id.frag_meal_offer, offer.getIntExtra("fragmentId", 0));
        assertEquals(1, ((Meal) offer.getParcelableExtra(Meal.TAG)).getId());
        Intent edit = choose(lv, "Hutspot", 1);
        assertEquals(R.id.frag_mealaddedit, edit.getIntExtra("fragmentId", 0));
        assertEquals(2, edit.getIntExtra(FragMealAddEdit.OPERATIONTYPE, 0));
        assertEquals("Hutspot met klapstuk", ((Meal) edit.getParcelableExtra(Meal.TAG)).getTitle());
    }

    @Test
    public void addMeal() throws Exception {
        // typesSynced is passed to open so that the food types and categories the form's spinners
        // show are in place.
        ActDrawer_ d = open(host, 1, ROWTAGS.MYMEALS, CookMealsTest::typesSynced);
        ListView lv = list(d);
        assertTrue(host.waitFor(() -> count(lv) == 7, 10000));
        shadowOf(d).clickMenuItem(R.id.menu_mymeals_add);
        // The add action starts the form for a result with operation type 1; the test then starts
        // that intent itself.
        Intent add = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(1, add.getIntExtra(FragMealAddEdit.OPERATIONTYPE, 0));
        ActFragment_ a = host.start(ActFragment_.class, add);
        Spinner type = (Spinner) a.findViewById(R.id.type), category = (Spinner) a.findViewById(R.id.category);
        assertEquals(5, type.getCount()); // the prompt and the four types
        // Five categories plus the prompt.
        assertEquals(6, category.getCount());
        // With no price entered, the fee shows its minimum of 0.10.
        assertEquals("€ 0.10", shown(a, R.id.bijdrageBririVel));
        // Gereed and Annuleren read light on the dark action bar.
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.text_done)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.actionbar_discard)).getCurrentTextColor());
        View done = a.findViewById(R.id.actionbar_done);
        // Saving the empty form stops at the name check with a toast.
        done.performClick();
        assertTrue(host.waitFor(() -> "Vul de naam van de maaltijd in".equals(ShadowToast.getTextOfLatestToast()), 5000));

        ((EditText) a.findViewById(R.id.name)).setText("Bami goreng");
        ((EditText) a.findViewById(R.id.description)).setText("Met kroepoek.");
        type.setSelection(1);
        category.setSelection(2);
        EditText price = (EditText) a.findViewById(R.id.price);
        // A price of 0 passes the name check and fails on the price.
        price.setText("0");
        done.performClick();
        assertTrue(host.waitFor(() -> "Vul een prijs in".equals(ShadowToast.getTextOfLatestToast()), 5000));
        price.setText("8");
        // 8 × 10 % = 0.80 is above the 0.25 cap, so the fee is 0.25 and the foodie pays 8.25.
        assertEquals("€ 0.25", shown(a, R.id.bijdrageBririVel));
        assertEquals("€ 8.25", shown(a, R.id.prijsAfhaler));
        ((CheckBox) a.findViewById(R.id.requestCheck)).setChecked(true);
        EditText requestText = (EditText) a.findViewById(R.id.requestText);
        // Checking the request box reveals its text field.
        assertEquals(View.VISIBLE, requestText.getVisibility());
        requestText.setText("Een dag van tevoren bestellen.");

        a.findViewById(R.id.image).performClick();
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // Here the image tap starts ACTION_GET_CONTENT for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        byte[] photo = png();
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/12"); // as the picker answers
        // The resolver serves the PNG bytes for the picked URI so the form can read it;
        // changeImage turning visible shows that the picture was accepted.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(View.VISIBLE, a.findViewById(R.id.changeImage).getVisibility());

        // A post that the server refuses (the token has run out there) keeps the form open.
        synchronized (host.backend) {
            // Removing user 1's token in the stub makes the next post fail, as an expired token
            // would.
            host.backend.tokens.remove("token1");
        }
        done.performClick();
        assertTrue(host.waitFor(() -> "Er is iets misgegaan".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A failed post leaves the activity open, so nothing typed is lost.
        assertFalse(a.isFinishing());
        synchronized (host.backend) {
            host.backend.tokens.put("token1", 1);
        }
        done.performClick();
        // With the token back, the post succeeds and the form finishes with RESULT_OK.
        assertTrue(host.waitFor(a::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        synchronized (host.backend) {
            // A new meal is appended last in the stub's list.
            StubBackend.Meal m = host.backend.meals.get(host.backend.meals.size() - 1);
            assertEquals("Bami goreng", m.title);
            assertEquals("Met kroepoek.", m.description);
            assertEquals(1, m.cookId);
            assertEquals(1, m.typeId);
            assertEquals(2, m.categoryId);
            assertEquals(8.25, m.price, 0); // the foodie's price, as the form showed it
            assertEquals(1, m.request);
            assertEquals("Een dag van tevoren bestellen.", m.requestText);
            // The path of the stored image URL keys the uploaded bytes, which must equal the
            // picked PNG byte for byte.
            assertArrayEquals(photo, host.backend.images.get(new URL(m.image).getPath()));
        }
        // Passing the result to the drawer makes it reload, after which the list shows eight
        // meals.
        shadowOf(d).receiveResult(add, Activity.RESULT_OK, null);
        assertTrue(host.waitFor(() -> count(lv) == 8, 10000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the camera's file for the preview
    public void editMeal() throws Exception {
        ActDrawer_ d = open(host, 1, ROWTAGS.MYMEALS, CookMealsTest::typesSynced);
        ListView lv = list(d);
        assertTrue(host.waitFor(() -> row(lv, "Erwtensoep") != null, 10000));
        Intent edit = choose(lv, "Erwtensoep", 1);
        ActFragment_ a = host.start(ActFragment_.class, edit);

        // The camera writes the photo to the file it was given and answers with an intent without data.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "nl.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        a.findViewById(R.id.image).performClick();
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        byte[] photo = png();
        // Acts as the camera: writes the photo to the EXTRA_OUTPUT file and answers RESULT_OK with
        // an empty intent, so the form has to read the file it named itself.
        Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.changeImage).getVisibility());
        assertEquals("Erwtensoep met roggebrood", shown(a, R.id.name));
        assertEquals("Vlees", ((Spinner) a.findViewById(R.id.type)).getSelectedItem());
        assertEquals("Soep", ((Spinner) a.findViewById(R.id.category)).getSelectedItem());
        // The stub stores 4.00; 4.00 / 11 ≈ 0.36 is capped at 0.25, which leaves 3.75.
        assertEquals("3.75", shown(a, R.id.price)); // 4.00 less the fee
        // When editing, the done label reads Opslaan.
        assertEquals("Opslaan", shown(a, R.id.text_done));
        ((EditText) a.findViewById(R.id.name)).setText("Erwtensoep met rookworst en paté");
        ((EditText) a.findViewById(R.id.price)).setText("4.5");
        a.findViewById(R.id.actionbar_done).performClick();
        assertTrue(host.waitFor(a::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        synchronized (host.backend) {
            // The edited meal is at index 1 of the stub's list; its category stays 4 because the
            // form left it unchanged.
            StubBackend.Meal m = host.backend.meals.get(1);
            assertEquals("Erwtensoep met rookworst en paté", m.title);
            assertEquals(4.75, m.price, 0); // 4.50 plus the fee
            assertEquals(4, m.categoryId);
            assertArrayEquals(photo, host.backend.images.get(new URL(m.image).getPath()));
        }

        // The list reloads; the form shows the typed price again, and saving it unchanged keeps the meal's price.
        shadowOf(d).receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(host.waitFor(() -> row(lv, "Erwtensoep met rookworst en paté") != null, 10000));
        // Reopens the form from the reloaded list: 4.75 / 11 ≈ 0.43 is capped at 0.25, so the
        // price field shows 4.50.
        ActFragment_ again = host.start(ActFragment_.class, choose(lv, "Erwtensoep", 1));
        assertEquals("Erwtensoep met rookworst en paté", shown(again, R.id.name));
        assertEquals("4.50", shown(again, R.id.price));
        again.findViewById(R.id.actionbar_done).performClick();
        assertTrue(host.waitFor(again::isFinishing, 10000));
        synchronized (host.backend) {
            // 4.50 plus the 0.25 fee gives 4.75 again, so saving without changes does not shift
            // the price.
            assertEquals(4.75, host.backend.meals.get(1).price, 0);
        }
    }

    @Test
    public void offerMeal() {
        ActDrawer_ d = open(host, 1, ROWTAGS.MYMEALS, null);
        ListView lv = list(d);
        assertTrue(host.waitFor(() -> row(lv, "Appeltaart") != null, 10000));
        ActFragment_ a = host.start(ActFragment_.class, choose(lv, "Appeltaart", 0));
        assertEquals(View.GONE, a.findViewById(R.id.requestText).getVisibility());
        Calendar day = PickupsTest.tomorrow();
        // The calls below pass a day for the date fields and an hour and minute for the time
        // fields.
        pick(a, R.id.pickupDate, day, 0, 0);
        pick(a, R.id.pickupTimeEnd, null, 18, 30);
        // A start of 19:00 after the 18:30 end is refused with a toast; 17:00 then goes through.
        pick(a, R.id.pickupTimeStart, null, 19, 0);
        assertTrue(host.waitFor(() -> "De begintijd mag niet na de eindtijd zijn".equals(ShadowToast.getTextOfLatestToast()),
                5000));
        pick(a, R.id.pickupTimeStart, null, 17, 0);
        pick(a, R.id.submitDate, day, 0, 0);
        pick(a, R.id.submitTime, null, 12, 0);
        // The start field shows the accepted 17:00, not the refused 19:00.
        assertEquals("17:00", shown(a, R.id.pickupTimeStart));
        ((EditText) a.findViewById(R.id.portions)).setText("4");
        a.findViewById(R.id.actionbar_done).performClick();
        assertTrue(host.waitFor(a::isFinishing, 10000));
        synchronized (host.backend) {
            StubBackend.PickupTime t = host.backend.pickupTimes.get(host.backend.pickupTimes.size() - 1);
            // The offered meal is meal 3 in the stub. Times arrive as the chosen date plus
            // HH:mm:ss, with the request deadline at 12:00 on the same day.
            assertEquals(3, t.mealId);
            assertEquals(PickupsTest.date(day) + " 17:00:00", t.pickuptimeStart);
            assertEquals(PickupsTest.date(day) + " 18:30:00", t.pickuptimeEnd);
            assertEquals(PickupsTest.date(day) + " 12:00:00", t.requestUntil);
            assertEquals(4, t.portionsTotal);
        }
    }

    @Test
    public void myThanks() {
        ActDrawer_ d = open(host, 0, ROWTAGS.MYFAVORS, null);
        // With user 0 the screen shows its not-logged-in empty view, whose tap opens the login
        // dialog.
        assertTrue(host.waitFor(() -> "Je bent niet ingelogd".equals(shown(d, R.id.headText)), 5000));
        assertEquals("Klik hier om in te loggen", shown(d, R.id.subText));
        d.findViewById(R.id.emptyView).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Inloggen", shadowOf(login).getTitle().toString());
        // The dialog is dismissed unused; host.login then writes a session straight into the
        // prefs.
        login.dismiss();

        host.login(5, ""); // Tom has never been thanked
        // Tapping the drawer row again reloads the screen for the new user.
        PickupsTest.drawerRow(d, ROWTAGS.MYFAVORS).performClick();
        assertTrue(host.waitFor(() -> "Je hebt geen bedankjes".equals(shown(d, R.id.headText)), 5000));

        host.login(1, "");
        PickupsTest.drawerRow(d, ROWTAGS.MYFAVORS).performClick();
        // Waits until all twelve thanks are loaded and at least one row is laid out, since the
        // first row view is read next.
        assertTrue(host.waitFor(() -> count(list(d)) == 12 && list(d).getChildCount() > 0, 10000));
        View first = list(d).getChildAt(0);
        assertEquals("Sanne Bakker", text(first, R.id.username));
        assertEquals("Heerlijke hutspot, net als bij oma!", text(first, R.id.description));
        // The date line ends with the title of the thanked meal.
        assertTrue(text(first, R.id.date).endsWith(" over Hutspot met klapstuk"));
    }

    @Test
    public void feeIsClampedAndSnappedToFiveCents() {
        // Starts the add form directly with operation type 1, so no list is needed.
        ActFragment_ a = host.start(ActFragment_.class, new Intent(host.app, ActFragment_.class)
                .putExtra("fragmentId", R.id.frag_mealaddedit).putExtra(FragMealAddEdit.OPERATIONTYPE, 1));
        EditText price = (EditText) a.findViewById(R.id.price);
        TextView fee = (TextView) a.findViewById(R.id.bijdrageBririVel);
        TextView total = (TextView) a.findViewById(R.id.prijsAfhaler);
        // A tenth of the price (commisionPersentage 10), clamped to 0.10..0.25, then to the nearest 0.05.
        String[][] cases = {{"1,7", "€ 0.15", "€ 1.85"}, {"1.8", "€ 0.20", "€ 2.00"}, {"0.5", "€ 0.10", "€ 0.60"},
                {"50", "€ 0.25", "€ 50.25"}, {"abc", "€ 0.10", "€ 0.10"}};
        // For "1,7" the comma is read as a decimal point, and 1.7 × 10 % = 0.17 snaps to 0.15. 0.5
        // gives 0.05, raised to 0.10. "abc" counts as price 0, so only the 0.10 fee is charged.
        for (String[] c : cases) {
            price.setText(c[0]);
            assertEquals(c[0], c[1], fee.getText().toString());
            assertEquals(c[0], c[2], total.getText().toString());
        }
        // Raising the cap to 1 lets 3.7 × 10 % = 0.37 through, snapped down to 0.35; the new pref
        // takes effect on the next price change.
        new MyPrefs_(host.app).edit().commissionMax().put(1f).apply();
        price.setText("3.7");
        assertEquals("€ 0.35", fee.getText().toString());
        // At 5 %, a price of 4 gives exactly 0.20.
        new MyPrefs_(host.app).edit().commisionPersentage().put(5f).apply();
        price.setText("4");
        assertEquals("€ 0.20", fee.getText().toString());
        assertEquals("€ 4.20", total.getText().toString());

        // The stored price less a fee of price/11, clamped to the fixed 0.10..0.25 whatever the settings.
        FragMealAddEdit f = (FragMealAddEdit) a.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        // 11 / 11 = 1.00 is capped at 0.25, leaving 10.75; 2.2 / 11 = 0.20 leaves 2.00; 1 / 11 ≈
        // 0.09 is raised to 0.10, leaving 0.90. Each total shows the stored price.
        float[] stored = {11f, 2.2f, 1f};
        String[][] shown = {{"10.75", "€ 0.25"}, {"2.00", "€ 0.20"}, {"0.90", "€ 0.10"}};
        for (int i = 0; i < stored.length; i++) {
            f.setOriginalPrice(stored[i], price, fee, total);
            assertEquals(shown[i][0], price.getText().toString());
            assertEquals(shown[i][1], fee.getText().toString());
            assertEquals(String.format("€ %.2f", stored[i]), total.getText().toString());
        }
    }

    @Test
    public void myMealsAdapterFiltersOnTitleAndResets() {
        // Three meals with only a title are enough for the adapter's title filter.
        List<DBMeal> meals = new ArrayList<>();
        for (String title : Arrays.asList("Erwtensoep", "Hutspot", "Linzensoep")) {
            DBMeal m = new DBMeal();
            m.setTitle(title);
            meals.add(m);
        }
        AdapterMyMeals adapter = new AdapterMyMeals(host.app, meals, FragMealsCook.FILTER_ALL);
        // Matching ignores case, so "SOEP" finds both soups, kept in their original order.
        adapter.filter("SOEP");
        assertEquals(2, adapter.getCount());
        assertEquals("Linzensoep", adapter.getItem(1).getTitle());
        adapter.filter("hut"); // searches the full list, not the last result
        assertEquals(1, adapter.getCount());
        meals.clear(); // the adapter keeps its own copy
        adapter.resetFilter();
        assertEquals(3, adapter.getCount());
        // setData replaces the adapter's full list; an empty query then shows all of it, here one
        // meal.
        adapter.setData(Arrays.asList(adapter.getItem(0)));
        adapter.filter("");
        assertEquals(1, adapter.getCount());
    }

    /**
     * A 4×3 RGB image encoded as PNG, small enough to compare byte for byte after upload.
     */
    static byte[] png() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    static boolean typesSynced() {
        // True once rows reports 4 food types and 5 food categories, the counts the add form's
        // spinners show after their prompt item.
        return rows(DBFoodType.class, "1") == 4 && rows(DBFoodCategorie.class, "1") == 5;
    }

    static int count(ListView lv) {
        // Returns -1 while the list or its adapter is missing, so a waitFor on a count cannot
        // match before loading has begun.
        return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the drawer's slide, which only moves while the test pumps computeScroll. */
    static void slide(Activity a) {
        DrawerLayout layout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // 50 frames of 16 ms advance the clock by 800 ms, and computeScroll moves the drawer on
        // each frame.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
    }

    /** Submits a query in the action bar's SearchView, as typing it and pressing enter does. */
    static void search(Activity a, String query) {
        // The SearchView sits in the action bar's menu, which is found depth-first under the
        // window's decor view.
        ActionMenuView bar = find(a.getWindow().getDecorView(), ActionMenuView.class);
        find(bar.getMenu().findItem(R.id.menu_search).getActionView(), SearchView.class).setQuery(query, true);
    }

    /**
     * A depth-first search that returns the first view of the given type, the starting view
     * included, or null.
     */
    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) {
            return c.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Taps a meal and picks offer (0) or edit (1) in its dialog; returns the started intent. */
    Intent choose(ListView lv, String title, int which) {
        int position = 0;
        // Finds the adapter position of the first meal whose title starts with the given text.
        while (!((DBMeal) lv.getAdapter().getItem(position)).getTitle().startsWith(title)) {
            position++;
        }
        // The child index is the position minus the first visible one, because the list only holds
        // views for the rows on screen.
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
        // Clicks the chosen entry in the dialog that the tap opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return shadowOf(host.app).getNextStartedActivity();
    }
}
