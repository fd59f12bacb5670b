package nl.bririvel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import nl.bririvel.backend.stub.StubBackend;

/**
 * The host's part under Robolectric: the stub backend with the URL settings pointed at it, the device location, and
 * the services and activities that the app starts; plus the main looper run while background work finishes.
 */
public class AppHost {
    public final StubBackend backend;
    public final Application app = RuntimeEnvironment.getApplication();
    public MyService_ service;

    public AppHost() throws ReflectiveOperationException {
        // The bus is static: a fresh one per run, so no subscriber of an earlier run gets events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        backend = StubBackend.start();
        // These must be set before startServices, so the app's first requests already go to the
        // stub.
        System.setProperty("bririvel.api.url", backend.apiUrl());
        System.setProperty("bririvel.maps.url", backend.mapsUrl());
        startServices();
    }

    /** Creates each service that the app started (startService), as Android would. */
    public void startServices() {
        Intent intent;
        // Drains the queue, so services started by other services are created as well. The field
        // keeps the last service created.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service = Robolectric.buildService(MyService_.class, intent).create().startCommand(0, 1).get();
        }
    }

    public void setLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The prefs and token that an earlier login of this seed user left. */
    public void login(int userId, String email) {
        synchronized (backend) {
            // The backend's maps are shared with its request threads, and tests lock on it the
            // same way.
            backend.tokens.put("token" + userId, userId);
        }
        // 14 × 86,400,000 ms keeps the token valid for 14 days.
        new MyPrefs_(app).edit().loggedIn().put(true).accessToken().put("token" + userId).userId().put((long) userId)
                .email().put(email).accessTokenValidUntil().put(System.currentTimeMillis() + 14 * 86400000L)
                .openedDrawer().put(true).apply();
    }

    public <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the activity that the app last started (startActivity), or returns null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(Class<T> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity removes the intent, so an intent for another activity is dropped
        // here.
        if (intent == null || !intent.getComponent().getClassName().equals(activity.getName())) {
            return null;
        }
        return start(activity, intent);
    }

    /** Runs the main looper until the condition holds or the time is up; background threads and Volley go on. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Work that a click handed to a background thread gets a head start on the main looper, as on a device.
        pause(150);
        do {
            // Advances the main looper's clock by 25 ms and runs the tasks that are due.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
            // Services started during that looper run are created before the condition is checked.
            startServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            pause(25);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void settle(long millis) {
        // The condition never holds, so this always runs for the full time.
        waitFor(() -> false, millis);
    }

    public void stop() {
        // This is null when the app started no service.
        if (service != null) {
            service.onDestroy();
        }
        backend.stop();
    }
}
