/*
 * Collects an endpoint, HTTP method, string parameters and listeners through chained setters, then
 * turns them into a GsonRequest and adds it to a Volley queue. Parameters travel in the URL query
 * string for GET, PUT and DELETE and as form fields for POST. setCall or setUrl must come before
 * getGsonRequest or executeRequest; without a URL no request is built and nothing is queued. After
 * setUrl alone the method stays 0, which is Volley's GET.
 */
package nl.bririvel.backend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import nl.bririvel.MyVolley;

public class RequestBuilder<T> {
    String mUrl;
    int mMethod;
    /**
     * Keyed by parameter name, so adding the same key again replaces the earlier value; iteration
     * order is not insertion order.
     */
    HashMap<String, String> params = new HashMap<>();

    Context mContext;
    Response.Listener mSuccessListener;
    Response.ErrorListener mErrorListener;

    public RequestBuilder(Context ctx) {
        // Keeps only the application context, so the builder holds no reference to an Activity.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Overwrites both URL and method; a later setUrl replaces only the URL.
     */
    public RequestBuilder setCall(ApiCall call) {
        mMethod = call.getMethod();
        mUrl = call.getUrl();
        return this;
    }

    public RequestBuilder setUrl(String url) {
        mUrl = url;
        return this;
    }

    public RequestBuilder addParameter(String key, String value) {
        params.put(key, value);
        return this;
    }

    public RequestBuilder addParameter(String key, Object value) {
        // Converts with String.valueOf, so 5 becomes "5" and a null object becomes the text
        // "null".
        return addParameter(key, String.valueOf(value));
    }

    public RequestBuilder setOnSuccessListener(Response.Listener successListener) {
        mSuccessListener = successListener;
        return this;
    }

    public RequestBuilder setOnErrorListener(Response.ErrorListener errorListener) {
        mErrorListener = errorListener;
        return this;
    }

    public GsonRequest<T> getGsonRequest(Class clazz) {
        GsonRequest request = null;
        // An empty or null URL leaves request null, which executeRequest skips without calling
        // either listener.
        if (!TextUtils.isEmpty(mUrl)) {
            request = new GsonRequest(mMethod, preparedURL(), clazz, mSuccessListener, mErrorListener);
            Log.w("GsonRequest", String.format("URL: %s %s", preparedURL(), clazz.getSimpleName()));
            // Other methods already carry the parameters in the URL from preparedURL, so only POST
            // needs them as form params.
            if (mMethod == Request.Method.POST && params.size() > 0) {
                request.setParams(params);
            }
        }
        return request;
    }

    public void executeRequest(Class clazz) {
        // The class doubles as the tag, so queue.cancelAll with that class cancels such pending
        // requests.
        executeRequest(clazz, clazz, MyVolley.getRequestQueue());
    }

    public void executeRequest(Class clazz, Object tag) {
        executeRequest(clazz, tag, MyVolley.getRequestQueue());
    }

    public void executeRequest(Class clazz, Object tag, RequestQueue queue) {
        GsonRequest request = getGsonRequest(clazz);
        if (request != null) {
            request.setTag(tag);
            queue.add(request);
        }
    }

    /**
     * For GET, PUT or DELETE with parameters, builds url?k1=v1&k2=v2 with URL-encoded values, e.g. {q: "a
     * b"} gives "?q=a+b"; keys are not encoded and order follows the HashMap.
     */
    private String preparedURL() {
        String preparedUrl = mUrl;
        // PUT, GET and DELETE carry their parameters in the query string
        if ((mMethod == Request.Method.PUT || mMethod == Request.Method.GET || mMethod == Request.Method.DELETE) && params.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder(mUrl);
            stringBuilder.append("?");
            for (Map.Entry<String, String> param : params.entrySet()) {
                stringBuilder.append(param.getKey());
                stringBuilder.append("=");
                String value = param.getValue();
                try {
                    // If encoding fails the raw value is appended unchanged.
                    value = URLEncoder.encode(param.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                stringBuilder.append(value);
                stringBuilder.append("&");
            }
            // Drops the trailing "&"; at least one pair was written, so the character removed is
            // always that separator.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            preparedUrl = stringBuilder.toString();
        }
        return preparedUrl;
    }
}
