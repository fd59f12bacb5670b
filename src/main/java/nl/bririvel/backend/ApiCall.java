/*
 * Lists the backend endpoints, each pairing a relative path with a Volley HTTP method constant.
 * getUrl builds the full address on every call by appending the path to a base read from the
 * system property bririvel.api.url, with a built-in default, so setting that property redirects
 * later requests. RequestBuilder.setCall copies both the URL and the method from a constant into
 * the request it builds.
 */
package nl.bririvel.backend;

import com.android.volley.Request;

public enum ApiCall {
    // Authentication
    GRANT_ACCESS_TOKEN("grant_access_token", Request.Method.GET),
    GRANT_ACCESS_TOKEN_EXTENDED("grant_access_token_extended", Request.Method.GET),
    CREATE_ACCOUNT("create_account", Request.Method.POST),

    // Meals
    MEALS_BY_LOCATION("meals_by_location", Request.Method.GET),
    MEALS_BY_HOME_LOCATION("meals_by_home_location", Request.Method.GET),
    MEALS_BY_COOK("meals_by_cook", Request.Method.GET),
    MEAL("meal", Request.Method.GET),
    MEAL_TYPES("meal_type", Request.Method.GET),
    MEAL_CATEGORIES("meal_category", Request.Method.GET),
    MEAL_PICKUP("pick_up_meal", Request.Method.PUT),
    MEAL_REQUEST("request_meal", Request.Method.PUT),
    MEAL_CREATE("create_meal", Request.Method.POST),
    MEAL_OFFER("create_active_meal", Request.Method.POST),
    MEAL_UPDATE("update_meal", Request.Method.POST),

    // Meal requests
    MEAL_DEALS_FOODIE("meal_deals_foodie", Request.Method.GET),
    MEAL_DEALS_COOK("meal_deals_cook", Request.Method.GET),
    MEAL_REQUESTS_COOK("meal_requests_cook", Request.Method.GET),
    HANDLE_REQUEST_COOK_REJECT("meal_request_reject", Request.Method.POST),
    HANDLE_REQUEST_COOK_ACCEPT("meal_request_accept", Request.Method.POST),

    // Cook
    COOK_INFO_BY_COUNTRY("cook_info", Request.Method.GET),
    COOK_CAN_CREATE_MEALS("can_create_meal", Request.Method.GET),
    COOK_INFO("cook", Request.Method.GET),
    COOK_FAVORS("thanks", Request.Method.GET),
    COOK_FOLLOW("follow_cook", Request.Method.PUT),
    /**
     * DELETE calls carry their parameters in the query string, the same way as GET.
     */
    COOK_UNFOLLOW("unfollow_cook", Request.Method.DELETE),
    COOK_SEARCH_MEALS("meals_on_menu", Request.Method.GET),
    COOK_HANDLE_DEAL("handle_meal_deal", Request.Method.POST),

    // Device
    DEVICE_REGISTER("register_device", Request.Method.POST),
    DEVICE_UNREGISTER("unregister_device", Request.Method.POST),;

    /**
     * Relative path joined to the base URL; set once by the constructor.
     */
    private String mPath;
    /**
     * One of Volley's Request.Method values; RequestBuilder uses it to decide whether parameters
     * go in the query string or in the body.
     */
    private int mMethod;

    ApiCall(String path, int method) {
        mPath = path;
        mMethod = method;
    }

    public String getUrl() {
        // Plain concatenation adds no separator, so a base set through the property must end with
        // a slash, as the default does; for MEAL the result is the base followed by "meal".
        return System.getProperty("bririvel.api.url", "https://www.mealshare.example/api/")+mPath;
    }

    public int getMethod() {
        return mMethod;
    }
}
