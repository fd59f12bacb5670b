/*
 * Shows the splash screen and opens ActDrawer_ once two independent steps have finished. When
 * Google Play services is available, init connects a LocationClient and startApp starts a
 * background loop. That loop toggles the image twice over about 1.8 seconds, posts the last known
 * location as a sticky event, asks for a few updates and then sets animationDone. In parallel, the
 * stored login token is kept or refreshed, or counted as checked, which sets tokenChecked. Both
 * paths end in startMainActivity, and only the call that sees both flags true starts the next
 * screen. Without Play services only an install dialog appears, and neither flag is set.
 */
package nl.bririvel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import de.greenrobot.event.EventBus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.AuthenticateResponse;
import nl.bririvel.events.EventAppStartup;
import nl.bririvel.events.EventLocationChanged;
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Splash screen that waits for two things before opening ActDrawer_: the animation and location
 * step (animationDone) and the token check (tokenChecked).
 */
@EActivity(R.layout.act_splash)
public class ActSplash extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    @Pref
    MyPrefs_ mPrefs;

    @Bean
    Utils mUtils;

    @ViewById
    ImageView imageGirl;

    @ViewById
    EditText codeField;

    @ViewById
    View beta_wrapper;

    @ViewById
    View send_button;

    /**
     * Null when Play services was unavailable at init, which is why load and onStop check it
     * before use; connect is asynchronous, so the client may still be unconnected when load reads
     * it.
     */
    LocationClient mLocationClient;

    /**
     * Tracks which image changeImage shows; it starts true, so the two toggles in load go to
     * closed and then back to open.
     */
    boolean eyesOpen = true;

    @AfterViews
    void init() {
        if (mUtils.isPlayServicesAvailable()) {
            mLocationClient = new LocationClient(this, this, this);
            mLocationClient.connect();
            startApp();
        } else {
            // The dialog has only a positive button; pressing it opens the store page for Play
            // services and finishes this activity.
            new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                            finish();
                        }
                    })
                    .setMessage(R.string.no_play_service_message)
                    .create().show();
        }

        printFacebookKeyToLog();
        postAppStart();
    }

    /**
     * Hides the beta code input, starts the background animation and settles the token step; a
     * user who is not logged in has nothing to refresh, so only the animation gates the next
     * screen.
     */
    private void startApp() {
        beta_wrapper.setVisibility(View.GONE);
        load();
        if (mPrefs.loggedIn().get()) {
            refreshAccessToken();
        } else {
            tokenChecked = true;
        }
    }

    /**
     * The input is accepted only when, after trimming, it parses as an int equal to the fixed
     * code; non-numeric text and any other number give the same rejection toast. On success the
     * beta flag is stored and startApp runs.
     */
    @Click(R.id.send_button)
    void checkBetaCode(){
        assert codeField.getText() != null;
        String input = codeField.getText().toString().trim();
        int beta_code;

        try {
            beta_code = Integer.parseInt(input);
            if (beta_code == 15089) {
                mUtils.hideKeyboard(codeField);
                Toast.makeText(this, "Beta code geaccepteerd!", Toast.LENGTH_LONG).show();
                mPrefs.canEnterBeta().put(true);
                startApp();
            } else {
                Toast.makeText(this, "Ongeldige beta code", Toast.LENGTH_LONG).show();
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Ongeldige beta code", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs on the UI thread 200 ms after it is called from init, instead of posting directly
     * inside init.
     */
    @UiThread(delay = 200)
    void postAppStart() {
        EventBus.getDefault().post(new EventAppStartup());
    }

    /**
     * Logs at error level the Base64 of the SHA digest of each signing certificate of the package
     * named below; a missing package or any other exception is only logged, so startup continues
     * either way.
     */
    void printFacebookKeyToLog() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "nl.bririvel.beta",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, which appends a line break to the encoded text.
                String key = new String(Base64.encode(md.digest(), 0));
                Log.e("Hash key", key);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("Name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Runs on a background thread: three 600 ms sleeps take about 1.8 seconds, and changeImage is
     * called after the first and second only, so the image changes twice. An interrupted sleep is
     * ignored and still counts as a tick.
     */
    @Background
    void load() {
        int ticks=0;
        while (ticks != 3) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException ex) {
            }
            ticks++;
            if (ticks != 3) {
                changeImage();
            }
        }
        // Location is posted only if the client connected during the animation; otherwise the
        // splash moves on without posting one.
        if(mLocationClient != null && mLocationClient.isConnected()) {
            Location location = mLocationClient.getLastLocation();
            EventBus.getDefault().postSticky(new EventLocationChanged(location));
            requestLocationUpdates();
        }
        animationDone = true;
        // Runs in the background, but startMainActivity runs on the UI thread and opens the next
        // screen only once tokenChecked is also set.
        startMainActivity();
    }

    /**
     * Asks for high-accuracy fixes every 600 ms and stops after five; each fix arrives in
     * onLocationChanged.
     */
    @UiThread
    void requestLocationUpdates(){
        LocationRequest request =  LocationRequest.create();
        request.setInterval(600);
        request.setNumUpdates(5);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationClient.requestLocationUpdates(request, this);
    }

    /**
     * Uses the stored expiry to decide whether to refresh: a token valid for more than three more
     * days is kept, and the step ends at once.
     */
    void refreshAccessToken() {
        long currentTime = System.currentTimeMillis();
        // 1000*60*60*72 = 259,200,000 ms, which still fits the int arithmetic before it is widened
        // to long.
        long THREE_DAYS = 1000 * 60 * 60 * 72;
        long needRefresh = currentTime + THREE_DAYS;
        long expire = mPrefs.accessTokenValidUntil().get();

        // Example: now = 0 and expire = 300,000,000 give needRefresh = 259,200,000, which is below
        // expire, so no request is sent. With expire = 100,000,000 the token still works but falls
        // inside the three-day window, so it is refreshed.
        if (needRefresh < expire) {
            tokenChecked = true;
            startMainActivity();
            return;
        }

        // A token already past its expiry is cleared and the user marked logged out before the
        // request, so a failed request leaves them logged out; a token in the three-day window
        // keeps its values until a request succeeds.
        if (currentTime > expire) {
            mPrefs.edit()
                    .loggedIn().put(false)
                    .accessToken().put("")
                    .accessTokenValidUntil().put(0L)
                    .apply();
        }

        Log.i("ActSplash", String.format("Token refresh %s", expire));

        // Requests a new token with the stored email and password; success and error both end the
        // token step, so a network failure does not hold the splash.
        new RequestBuilder<AuthenticateResponse>(getApplicationContext())
                .setCall(ApiCall.GRANT_ACCESS_TOKEN)
                .addParameter("client_id", "YOUR_CLIENT_ID")
                .addParameter("client_secret", "YOUR_CLIENT_SECRET")
                .addParameter("grant_type", "password")
                .addParameter("username", mPrefs.email().get())
                .addParameter("password", mPrefs.password().get())
                .setOnSuccessListener(new Response.Listener<AuthenticateResponse>() {
                    @Override
                    public void onResponse(AuthenticateResponse response) {
                        // A response without a token leaves preferences as they were, but the step
                        // still counts as checked.
                        if(response != null && !TextUtils.isEmpty(response.getAccessToken())) {
                            long currentTimeInMillis = System.currentTimeMillis();
                            // expiresIn is in seconds; for example, 3600 gives a validity of now
                            // plus 3,600,000 ms.
                            long validUntilInMilliseconds = (response.getExpiresIn() * 1000) + currentTimeInMillis;
                            mPrefs.edit()
                                    .accessToken().put(response.getAccessToken())
                                    .accessTokenValidUntil().put(validUntilInMilliseconds)
                                    .loggedIn().put(true)
                                    .apply();
                        }
                        tokenChecked = true;
                        startMainActivity();
                    }
                })
                .setOnErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        tokenChecked = true;
                        startMainActivity();
                    }
                }).executeRequest(AuthenticateResponse.class);
    }


    /**
     * Called from the background loop but runs on the UI thread; the null check skips the toggle
     * when the view is not set.
     */
    @UiThread
    void changeImage() {
        if (imageGirl != null) {
            eyesOpen = !eyesOpen;
            if (!eyesOpen) {
                imageGirl.setImageResource(R.drawable.splash_girl_wink_closed);
            } else {
                imageGirl.setImageResource(R.drawable.splash_girl_wink_open);
            }
        }
    }

    /**
     * Each flag is set by one step and never reset; the splash moves on only when both are true.
     */
    boolean animationDone, tokenChecked;

    @UiThread
    void startMainActivity() {
        // Whichever step finishes last triggers the start; the earlier call does nothing, and so
        // does a call after the start, once the splash is finishing.
        if (animationDone && tokenChecked && !isFinishing()) {
            startActivity(new Intent(this, ActDrawer_.class));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mLocationClient != null){
            mLocationClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Only logged; a failed connection leaves isConnected false, so load skips the location step.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("ActSplash", String.format("ConnectionError: %s", connectionResult.toString()));
    }

    @Override
    public void onLocationChanged(Location location) {
        //Location changed. Report to everyone involved.
        Log.i("ActSplash", "New location found!");
        // Sticky events stay on the bus, so a subscriber that registers later still receives the
        // most recent location; each new fix replaces the previous one.
        EventBus.getDefault().postSticky(new EventLocationChanged(location));
    }
}
