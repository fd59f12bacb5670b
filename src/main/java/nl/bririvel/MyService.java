/*
 * Runs as a background Android service that keeps the local ActiveAndroid database in step with
 * the server, driven entirely by EventBus events for startup, login, logout, refreshes and
 * cleanup. Each fetch method builds a RequestBuilder call with the stored access token. Its
 * success listener saves the items in a transaction, then either requests the next page from
 * inside that callback or posts an EventDataUpdated event for the screens. The three Volley queues
 * are created in onCreate and stopped in onDestroy, and the fetch methods use them in between.
 * Login state, user id, token and GCM data live in the shared preferences that every method reads.
 */
package nl.bririvel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.BooleanResponse;
import nl.bririvel.backend.models.Favor;
import nl.bririvel.backend.models.FavorList;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.backend.models.MealsByLocation;
import nl.bririvel.backend.models.PickupRequest;
import nl.bririvel.backend.models.PickupRequestList;
import nl.bririvel.backend.models.SimpleListResponse;
import nl.bririvel.backend.models.User;
import nl.bririvel.database.models.DBFavor;
import nl.bririvel.database.models.DBFoodCategorie;
import nl.bririvel.database.models.DBFoodType;
import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.database.models.DBUser;
import nl.bririvel.events.EventAppStartup;
import nl.bririvel.events.EventCleanupPickupRequests;
import nl.bririvel.events.EventDataUpdatedFavorList;
import nl.bririvel.events.EventDataUpdatedMeal;
import nl.bririvel.events.EventDataUpdatedMyMeals;
import nl.bririvel.events.EventDataUpdatedPickupRequestList;
import nl.bririvel.events.EventDataUpdatedUser;
import nl.bririvel.events.EventRefreshMealsCook;
import nl.bririvel.events.EventRefreshRequest;
import nl.bririvel.events.EventUserLoggedIn;
import nl.bririvel.events.EventUserLoggedOut;
import nl.bririvel.utils.Utils;
import nl.bririvel.utils.Utils_;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EService
public class MyService extends Service {
	private static final String TAG = "MyService";
	/**
	 * Shared preferences injected by AndroidAnnotations. They hold the login flag, user id, access
	 * token, GCM registration data and avatar, and are read or written by nearly every method
	 * below.
	 */
	@Pref
	MyPrefs_ mPrefs;
	/**
	 * Injected helper bean that supplies the stored GCM registration id and the app version code.
	 */
	@Bean
	Utils mUtils;

	// RequestQueue to handle network requests
	RequestQueue listQueue;
	/**
	 * Requests are spread over three queues. Pickup requests, cook meal requests and meals by cook
	 * use listQueue. Favors and user info use userQueue. Single meal lookups use mealQueue, so
	 * the many getMeal calls triggered per pickup request never wait behind the paged list
	 * fetches.
	 */
	RequestQueue userQueue;
	RequestQueue mealQueue;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is driven only through the EventBus
		// events registered in onCreate.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Register for events
		EventBus.getDefault().register(this);

		//noinspection ConstantConditions
		Log.e(getClass().getSimpleName(), String.format("Service %s", "started"));

		// Each call builds a separate Volley queue with its own dispatcher threads from the
		// context kept by MyVolley, so MyVolley.init must have run before this service is created.
		listQueue = MyVolley.newRequestQueue();
		userQueue = MyVolley.newRequestQueue();
		mealQueue = MyVolley.newRequestQueue();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregister for events
		EventBus.getDefault().unregister(this);
		// Stop the dispatcher threads of the three queues made in onCreate
		listQueue.stop();
		userQueue.stop();
		mealQueue.stop();

		//noinspection ConstantConditions
		Log.e(getClass().getSimpleName(), String.format("Service %s", "destroyed"));
	}

	/**
	 * EventBus handler for service startup
	 *
	 * @param event the startup event
	 */
	@SuppressWarnings("unused")
	public void onEvent(EventAppStartup event) {
		// Startup keeps the device registration current and refreshes data only for a logged-in
		// user.
		Log.i(getClass().getSimpleName(), String.format("App %s routine", "startup"));

		// An empty id means no GCM registration is stored for this app. Registration needs the
		// access token, so it is attempted only when someone is logged in.
		String regId = mUtils.getRegistrationId();
		if (TextUtils.isEmpty(regId)) {
			if (mPrefs.loggedIn().get()) {
				registerDevice();
			}
		}

		// The one-argument getUserInfo fetches only the first page of the user's meals. Both
		// pickup lists start at page 0 and then page on their own.
		if (mPrefs.loggedIn().get()) {
			getUserInfo(mPrefs.userId().get());
			getMealTypes();
			getMealCategories();
			getPickupRequestList(0, MyConstants.USERTYPE.NORMAL);
			getPickupRequestList(0, MyConstants.USERTYPE.COOK);
		}
		// Cleanup works only on local rows, so it runs whether or not a user is logged in.
		cleanupOldPickupRequests();
	}

    /**
     * EventBus handler for cleanup events
     *
     * @param event the EventCleanupPickupRequests event
     */
    @SuppressWarnings("unused")
    public void onEvent(EventCleanupPickupRequests event) {
        // Delegates to the same background cleanup used at startup.
        cleanupOldPickupRequests();
    }

	@Background
	void cleanupOldPickupRequests() {
        // Every stored pickup request is checked. Rows with no pickup time, or an end time the
        // formatter cannot parse, keep a null pickupEnd and are never deleted.
        List<DBPickupRequest> pickupRequests = new Select().from(DBPickupRequest.class).execute();
        if ((pickupRequests != null) && (pickupRequests.size() > 0)) {
            for (DBPickupRequest pickupRequest : pickupRequests) {
                Date pickupEnd = null;
                try {
                    if (pickupRequest.getPickupTime() != null) {
                        pickupEnd = MyConstants.INCOMMING_DATE_FORMATTER.parse(pickupRequest.getPickupTime().getEndTime());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (pickupEnd != null) {
                    // 172800000 ms = 48 h × 3600000 ms. For example, a pickup ending Monday 12:00
                    // is deleted by any cleanup run from Wednesday 12:00 on.
                    final long TWODAYS = 172800000L;
                    if (pickupEnd.getTime() <= (Calendar.getInstance().getTime().getTime() - TWODAYS)) {
                        pickupRequest.delete();
                    }
                }
            }
        }
	}


		/**
     * EventBus handler for refresh events
	 *
	 * @param event the refresh event
	 */
	@SuppressWarnings("unused")
	public void onEvent(EventRefreshRequest event) {
		// Perform refresh operation based on call type
		ApiCall call = event.getCall();
		// Each refresh first deletes the cached rows of its own role (foodie = 1 for the foodie
		// list, 0 for the cook list) and then refetches from page 0, so requests removed on the
		// server vanish locally. Until the first page arrives, that list is empty in the database.
		if (call == ApiCall.MEAL_DEALS_FOODIE) {
			new Delete().from(DBPickupRequest.class).where("foodie = ?", 1).execute();
			getPickupRequestList(0, MyConstants.USERTYPE.NORMAL);
		} else
		if (call == ApiCall.MEAL_DEALS_COOK) {
			new Delete().from(DBPickupRequest.class).where("foodie = ?", 0).execute();
			getPickupRequestList(0, MyConstants.USERTYPE.COOK);
			// The cook refresh also reloads meal requests as cook. These are stored in the same
			// table as cook rows (foodie false), so the delete above clears them too.
			getMealRequestsCook(0);
		}

        // These are separate ifs rather than else branches, but each compares the same call value,
        // so at most one branch acts per event.
        if (call == ApiCall.COOK_INFO) {
			getUserInfo(event.getId());
		}
        if (call == ApiCall.COOK_FAVORS) {
            // Loads the favors of the cook whose id the event carries, starting at page 0.
            getCookFavors(event.getId(),0);
        }

	}

	@SuppressWarnings("unused")
	public void onEvent(EventRefreshMealsCook event) {
		// The event's filter string is sent to the server unchanged as the filter parameter.
		getMealsByCook(0, event.filter);
	}

    /**
     * EventBus handler for user logged in
     *
     * @param event the Event
     */
    @SuppressWarnings("unused")
    public void onEvent(EventUserLoggedIn event) {
        Log.d(getClass().getSimpleName(), String.format("%s", "User login fetch data in server"));

        // After login every list is fetched from page 0. The device is registered even when an id
        // is already stored, and getUserInfo is given page 0, so it follows all meal pages, unlike
        // the startup path.
        getPickupRequestList(0, MyConstants.USERTYPE.NORMAL);
        getPickupRequestList(0, MyConstants.USERTYPE.COOK);
        getMealsByCook(0, "menu");
        getCookFavors(0);
        getUserInfo(mPrefs.userId().get(), 0);
        registerDevice();
        getMealTypes();
        getMealCategories();
    }

	@SuppressWarnings("unused")
	public void onEvent(EventUserLoggedOut event) {
		// The toast text is Dutch for "You are logged out".
		Toast.makeText(this, "Je bent uitgelogd", Toast.LENGTH_LONG).show();

		// The unregister request reads the access token from preferences, so it is built here,
		// before logout clears the token.
		unregisterDevice();

		// Clean up
		Utils_.getInstance_(this).logout();
		// Clear the cached tables
		ActiveAndroid.clearCache();
		// The cache clear above and these raw deletes empty the pickup and meal tables, so no data
		// of the previous user stays on the device.
		SQLiteUtils.execSql("DELETE FROM PickupRequests");
		SQLiteUtils.execSql("DELETE FROM Meals");
		// getActiveSession returns null when no Facebook session was ever set.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().close();
		}
	}



	/**
	 * Perform network call to get the pickup request list for current user
	 *
	 * @param page The page to fetch
	 */
	private void getPickupRequestList(final int page, final MyConstants.USERTYPE type) {
        //noinspection ConstantConditions
		Log.w(getClass().getSimpleName(), String.format("Get: %s page %d for usertype: %s", "getPickupRequestList", page, type == MyConstants.USERTYPE.NORMAL ? "normal" : "cook" ));
        // Maps the user type to its API call. Any other type leaves c null, and no request is
        // made.
        ApiCall c = null;
        if (type == MyConstants.USERTYPE.NORMAL) c = ApiCall.MEAL_DEALS_FOODIE;
        if (type == MyConstants.USERTYPE.COOK) c = ApiCall.MEAL_DEALS_COOK;
        if (c != null) {
            new RequestBuilder<PickupRequestList>(getApplicationContext()).setCall(c)
                    .addParameter("access_token", mPrefs.accessToken().get())
                    .addParameter("page", page)
                    .setOnSuccessListener(new Response.Listener<PickupRequestList>() {
                        @Override
                        public void onResponse(PickupRequestList o) {
                            if (o != null) {
                                // One transaction per page. The saveToDB flag marks rows as foodie
                                // (true) or cook (false). If any item throws, the exception is
                                // printed and endTransaction runs without the success mark, so
                                // that page's saves are rolled back, but paging still continues
                                // below.
                                ActiveAndroid.beginTransaction();
                                try {
                                    for (PickupRequest req : o.getItems()) {
                                        req.saveToDB(type == MyConstants.USERTYPE.NORMAL);
                                        if ((req.getMeal() != null) && (req.getMeal().getId() != 0)) {
                                            // Each linked meal is fetched separately on
                                            // mealQueue, with one request per item, even when several
                                            // items share a meal.
                                            getMeal(req.getMeal().getId());
                                        }
                                    }
                                    ActiveAndroid.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    ActiveAndroid.endTransaction();
                                }
                                // Pages are zero-based and requested one at a time from this
                                // callback. With pageCount 3 the chain runs 0, 1, 2, and only page
                                // 2 posts the update event. With pageCount 0 the event is posted
                                // at once. A null response ends the chain without any event.
                                if (o.getPageCount() > 0) {
                                    //noinspection ConstantConditions
                                    if (page < o.getPageCount() - 1) getPickupRequestList(page + 1, type);
                                    else {
                                        //noinspection ConstantConditions
                                        EventBus.getDefault().post(new EventDataUpdatedPickupRequestList());
                                    }
                                } else {
                                    //noinspection ConstantConditions
                                    EventBus.getDefault().post(new EventDataUpdatedPickupRequestList());
                                }
                            }
                        }
                    })
                    .executeRequest(PickupRequestList.class, listQueue);
        }
	}


	/**
	 * Perform network call to get the meal requests for the current user as cook
	 *
	 * @param page The page to fetch
	 */
	private void getMealRequestsCook(final int page) {
        //noinspection ConstantConditions
		Log.w(getClass().getSimpleName(), String.format("Get: %s page %d", "getMealRequestsCook", page));
		// Follows the same paging chain as getPickupRequestList, but saves every item as a cook
		// row and posts the same update event at the end. Listeners therefore cannot tell which
		// chain has finished.
		new RequestBuilder<PickupRequestList>(getApplicationContext())
                .setCall(ApiCall.MEAL_REQUESTS_COOK)
			    .addParameter("access_token", mPrefs.accessToken().get())
                .addParameter("page", page)
                .setOnSuccessListener(new Response.Listener<PickupRequestList>() {
                        @Override
                        public void onResponse(PickupRequestList o) {
                            if (o != null) {
                                ActiveAndroid.beginTransaction();
                                try {
                                    for (PickupRequest req : o.getItems()) {
                                        req.saveToDB(false);
                                        if ((req.getMeal() != null) && (req.getMeal().getId() != 0)) {
                                            getMeal(req.getMeal().getId());
                                        }
                                    }
                                    ActiveAndroid.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    ActiveAndroid.endTransaction();
                                }
                                if (o.getPageCount() > 0) {
                                    //noinspection ConstantConditions
                                    if (page < o.getPageCount() - 1) getMealRequestsCook(page + 1);
                                    else {
                                        //noinspection ConstantConditions
                                        EventBus.getDefault().post(new EventDataUpdatedPickupRequestList());
                                    }
                                }
                                else {
                                        //noinspection ConstantConditions
                                    EventBus.getDefault().post(new EventDataUpdatedPickupRequestList());
                                }
                            }
                        }
                })
                .executeRequest(PickupRequestList.class, listQueue);
    }


	@Background
	void registerDevice() {
        //noinspection ConstantConditions
		Log.w(getClass().getSimpleName(), "Register device");
        // This runs on a background thread because the GCM register call blocks on network I/O.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        String regId = null;
        try {
            // An IOException leaves regId null, and then nothing is sent to the server or stored.
            regId = gcm.register("YOUR_GCM_SENDER_ID");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(regId!=null) {
            //noinspection ConstantConditions
            Log.i(getClass().getSimpleName(), String.format("RegId = %s", regId));
            final String rId = regId;
            // No queue is passed here, so the request uses whatever default queue RequestBuilder
            // picks.
            new RequestBuilder<BooleanResponse>(getApplicationContext())
                    .setCall(ApiCall.DEVICE_REGISTER)
                    .addParameter("registration_id", regId)
                    .addParameter("access_token", mPrefs.accessToken().get())
                    .setOnSuccessListener(new Response.Listener<BooleanResponse>() {
                        @Override
                        public void onResponse(BooleanResponse o) {
                            //noinspection ConstantConditions
                            Log.i(getClass().getSimpleName(), String.format("Register device: %s", o.isSuccess() ? "success" : "failure"));
                            // The id, the app version and an expiry are stored only after the
                            // server confirms. A failure leaves the preferences as they were.
                            if (o.isSuccess()) {
                                mPrefs.gcmRegId().put(rId);
                                mPrefs.gcmRegisteredVersion().put(mUtils.getAppVersion());
                                // Registration expires after one week
                                mPrefs.gcmExpirationTime().put(System.currentTimeMillis() + 604800000L);
                            }
                        }
                    }).executeRequest(BooleanResponse.class);
        }
    }

	/**
	 * Sends DEVICE_UNREGISTER with the current id. An empty id skips the request, but the local GCM
	 * data below is still cleared.
	 */
	void unregisterDevice() {
        //noinspection ConstantConditions
		Log.w(getClass().getSimpleName(), "Unregister device");
		// The request is built before the preferences are cleared below, because it needs the
		// current id and token at build time.
		String regId = mUtils.getRegistrationId();
		if (!TextUtils.isEmpty(regId)) {
			new RequestBuilder<BooleanResponse>(getApplicationContext())
					.setCall(ApiCall.DEVICE_UNREGISTER)
					.addParameter("registration_id", regId)
					.addParameter("access_token", mPrefs.accessToken().get())
					.setOnSuccessListener(new Response.Listener<BooleanResponse>() {
						@Override
						public void onResponse(BooleanResponse o) {
                            //noinspection ConstantConditions
							Log.i(getClass().getSimpleName(), String.format("Unregister device: %s", o.isSuccess() ? "success" : "failure"));
						}
					}).executeRequest(BooleanResponse.class);
		}

		// Clear all data from the GCM section in the shared preferences
		mPrefs.edit().gcmExpirationTime().put(0L).gcmRegId().put(null).gcmRegisteredVersion().put(0).apply();
	}



	private void getCookFavors(final int page) {
        // Uses the logged-in user's id from preferences as the cook whose favors are fetched.
        long userId = mPrefs.userId().get();
        getCookFavors(userId, page );
    }



	/**
	 * Perform network call to get the favors of a cook
	 *
	 * @param page The page to fetch
	 */
	private void getCookFavors(final long userId, final int page) {
        //noinspection ConstantConditions
		Log.w(getClass().getSimpleName(), String.format("Get: %s page %d", "getCookFavors", page));
		// Same paging chain as the pickup lists, on userQueue.
		new RequestBuilder<FavorList>(getApplicationContext())
                .setCall(ApiCall.COOK_FAVORS)
				.addParameter("id", userId)
                .addParameter("access_token", mPrefs.accessToken().get())
                .addParameter("page", page)
				.setOnSuccessListener(new Response.Listener<FavorList>() {
                    @Override
                    public void onResponse(FavorList o) {
                        if (o != null) {
                            ActiveAndroid.beginTransaction();
                            try {
                                for (Favor req : o.getItems()) {
                                    // There is no catch here. If a save throws, endTransaction
                                    // rolls back the page and the exception leaves the callback,
                                    // so no further page or event follows.
                                    DBFavor r = DBFavor.from(req);
									r.setUserId(userId);
									r.save();

                                }
                                ActiveAndroid.setTransactionSuccessful();
                            } finally {
                                ActiveAndroid.endTransaction();
                            }
                            // Same zero-based paging rule as the pickup lists. The event carries
                            // only the last page's FavorList, not the combined items. With
                            // pageCount 2, for example, it holds page 1's favors.
                            if (o.getPageCount() > 0) {
                                //noinspection ConstantConditions
                                if (page < o.getPageCount() - 1) getCookFavors(userId, page + 1);
                                else {
                                    //noinspection ConstantConditions
                                    EventBus.getDefault().post(new EventDataUpdatedFavorList(o));
                                }
                            } else {
                                //noinspection ConstantConditions
                                EventBus.getDefault().post(new EventDataUpdatedFavorList(o));
                            }
                        }
                    }
                })
                .executeRequest(FavorList.class, userQueue);
    }


    private void getMealsByCook(final int page, String filter) {
        // Nothing is requested when no user is logged in, so a refresh event after logout does
        // nothing.
        if (mPrefs.loggedIn().get()) {
        //noinspection ConstantConditions
            Log.w(getClass().getSimpleName(), String.format("Get: %s page %d", "getMealsByCook", page));
            new RequestBuilder<MealsByLocation>(getApplicationContext())
                    .setCall(ApiCall.MEALS_BY_COOK)
                    .addParameter("access_token", mPrefs.accessToken().get())
                    .addParameter("page", page)
                    .addParameter("filter", filter)
                    .setOnSuccessListener(new Response.Listener<MealsByLocation>() {
                                @Override
                                public void onResponse(MealsByLocation o) {
                                    if (o != null) {
                                        // An empty page posts EventDataUpdatedMyMeals at once and
                                        // stops paging, even if the page count reports more pages.
                                        if (o.getItems().size() == 0) {
                                            //noinspection ConstantConditions
                                            EventBus.getDefault().post(new EventDataUpdatedMyMeals());
                                        } else {
                                            ActiveAndroid.beginTransaction();
                                            try {
                                                for (Meal req : o.getItems()) {
                                                    req.saveToDB();
                                                }
                                                ActiveAndroid.setTransactionSuccessful();
                                            } finally {
                                                ActiveAndroid.endTransaction();
                                            }
                                            // Non-empty pages chain like the other lists, passing
                                            // the same filter on to each following page.
                                            if (o.getPageCount() > 0) {
                                                //noinspection ConstantConditions
                                                if (page < o.getPageCount() - 1)
                                                    getMealsByCook(page + 1, filter);
                                                else {
                                                    //noinspection ConstantConditions
                                                    Log.i(getClass().getSimpleName(), "EventDataUpdatedMyMeals");
                                                    EventBus.getDefault().post(new EventDataUpdatedMyMeals());
                                                }
                                            } else {
                                                //noinspection ConstantConditions
                                                Log.i(getClass().getSimpleName(), "EventDataUpdatedMyMeals");
                                                EventBus.getDefault().post(new EventDataUpdatedMyMeals());
                                            }
                                        }
                                    }
                                }
                            }
                    ).

                executeRequest(MealsByLocation.class, listQueue);
        }
    }

    /**
     * Saves one meal and posts EventDataUpdatedMeal with the requested id, so listeners can
     * refresh whatever shows that meal. It runs on mealQueue, apart from the paged list queues.
     */
    private void getMeal(final int mealId) {
        new RequestBuilder<Meal>(getApplicationContext())
                .setCall(ApiCall.MEAL)
                .addParameter("access_token", mPrefs.accessToken().get())
                .addParameter("id", mealId)
                .setOnSuccessListener(new Response.Listener<Meal>() {
                            @Override
                            public void onResponse(Meal o) {
                                if (o != null) {
                                    o.saveToDB();
                                    //noinspection ConstantConditions
                                    EventBus.getDefault().post(new EventDataUpdatedMeal(mealId));
                                }
                            }
                        }
                ).

                executeRequest(Meal.class,mealQueue);
    }


	/**
	 * Get information about a user. The user is stored as a {@link DBUser} object together
	 * with its meals; for the current user the avatar is stored in SharedPreferences.
	 *
	 * @param userId Id of the user to get
	 */
	private void getUserInfo(final long userId) {
        // -1 is the flag for "first meal page only": no further pages are requested.
        getUserInfo(userId, -1);
    }

    private void getUserInfo(final long userId, final int requestedPage) {
        final boolean getAllPages;
        final int page;
        // Any value other than -1 is a start page and turns on paging. For example, -1 gives one
        // request for page 0, while 0 walks pages 0 through mealsPageCount - 1.
        if (requestedPage == -1) { page = 0; getAllPages = false; } else {page = requestedPage; getAllPages = true;}
        //noinspection ConstantConditions
        Log.w(getClass().getSimpleName(), String.format("Get myId = %d getUserInfo (%s)", userId, (requestedPage == -1)? "not all pages" : "all pages"));

        new RequestBuilder<User>(getApplicationContext())
                .setCall(ApiCall.COOK_INFO)
                .addParameter("access_token", mPrefs.accessToken().get())
                .addParameter("id", userId)
                .addParameter("page", page)
                .setOnSuccessListener(new Response.Listener<User>() {
                    @Override
                    public void onResponse(User o) {
                        if (o != null) {
                            try {
                                // The user and this page's meals are saved in one transaction. The
                                // avatar preference is written only when the fetched user is the
                                // logged-in one.
                                ActiveAndroid.beginTransaction();
                                DBUser cook = DBUser.from(o);
                                cook.save();
                                if (cook.getUserId() == mPrefs.userId().get()) {
                                    mPrefs.userAvater().put(cook.getThumbnail());
                                }

								for (Meal m : o.getMeals()) {
									m.saveToDB();
								}

                                ActiveAndroid.setTransactionSuccessful();
                            } finally {
                                ActiveAndroid.endTransaction();
                            }
                            if (getAllPages) {
                                //noinspection ConstantConditions
                                if ((o.getMealsPageCount() > 0) && (page < o.getMealsPageCount() - 1)) {
                                    getUserInfo(userId, page + 1);
                                } else {
                                    //noinspection ConstantConditions
                                    EventBus.getDefault().post(new EventDataUpdatedUser(o));
                                }
                            } else {
                                    //noinspection ConstantConditions
                                    EventBus.getDefault().post(new EventDataUpdatedUser(o));
                            }
                        }
                    }
                })
                .executeRequest(User.class, userQueue);
	}

	private void getLocationInfo(int mealId) {
	}

	/**
	 * Fetches the meal type list once, without paging, on the default queue, and saves each item
	 * as a DBFoodType row.
	 */
	private void getMealTypes() {
        Log.w(getClass().getSimpleName(), "getMealTypes started");

        new RequestBuilder<SimpleListResponse>(getApplicationContext())
                .setCall(ApiCall.MEAL_TYPES)
                .addParameter("access_token", mPrefs.accessToken().get())
                .setOnSuccessListener(new Response.Listener<SimpleListResponse>() {
                    @Override
                    public void onResponse(SimpleListResponse o) {
                        // A null response or a null item list saves nothing. No event is posted on
                        // success, and errors are only logged.
                        if ((o != null) && (o.items != null)) {
                            for (SimpleListResponse.Item i : o.items) {
                                new DBFoodType(i.id, i.title).save();
                            }
                        }
                    }
                })
                .setOnErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                 //noinspection ConstantConditions
                 Log.e(getClass().getSimpleName(), String.format("%s", "Error bij ophalen meal types"));
                    }
                })
                .executeRequest(SimpleListResponse.class);

    }

    /**
     * Mirrors getMealTypes for meal categories, saving each item as a DBFoodCategorie row without
     * any transaction or event.
     */
    private void getMealCategories() {
        Log.w(getClass().getSimpleName(), "getMealCategories started");

        new RequestBuilder<SimpleListResponse>(getApplicationContext())
                .setCall(ApiCall.MEAL_CATEGORIES)
                .addParameter("access_token", mPrefs.accessToken().get())
                .setOnSuccessListener(new Response.Listener<SimpleListResponse>() {
                    @Override
                    public void onResponse(SimpleListResponse o) {
                        if ((o != null) && (o.items != null)) {
                            for (SimpleListResponse.Item i : o.items) {
                                new DBFoodCategorie(i.id, i.title).save();
                            }
                        }
                    }
                })
                .setOnErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                 //noinspection ConstantConditions
                 Log.e(getClass().getSimpleName(), String.format("%s", "Error bij ophalen meal categories"));
                 }
                })
                .executeRequest(SimpleListResponse.class);

}

}
