/*
 * Wraps a Volley request whose successful response body is decoded by Gson into a caller-given
 * class and handed to a success listener. The request body is either a JSON string set through
 * setBody or, when none is set, Volley's form encoding of the map from setParams. Failures go to
 * the error listener first and are then only logged, including an attempt to read the failed
 * response body as an Error object. Whatever retry policy is supplied is replaced with a new
 * MyRetryPolicy, and no custom headers are added.
 */
package nl.bririvel.backend;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import nl.bririvel.MyRetryPolicy;
import nl.bririvel.backend.models.Error;

public class GsonRequest<T> extends Request<T> {

    private static final String TAG = "GsonRequest";
    private final Response.Listener<T> mListener;
    private final Gson mGson;
    /**
     * Target type for Gson on success; also named in the log lines.
     */
    private final Class<T> mClazz;
    /**
     * Stays null unless setParams is called; RequestBuilder calls it only for POST with at least
     * one parameter.
     */
    private Map<String, String> mParams;
    /**
     * JSON text from setBody; when present it replaces the form parameters as the body.
     */
    private String mBody;

    public GsonRequest(int method, String url, Class<T> clazz,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mClazz = clazz;
        mGson = new Gson();
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }


    @Override
    public void deliverError(VolleyError error) {
        // The parent notifies the error listener; everything after this only logs and never
        // changes what the listener receives.
        super.deliverError(error);
        if (error == null) {

            return;
        }
        // Errors without a network response, such as a timeout or no connection, log an empty
        // code.
        if (error.networkResponse != null) {
            Log.w(TAG, String.format("Error code: %s", error.networkResponse.statusCode));
        } else {
            Log.w(TAG, String.format("Error code: %s", ""));
        }


        // When the error message carries this text, the response class and URL being fetched are
        // logged to show which call hit it.
        if (error != null && error.getMessage() != null && error.getMessage().contains("No authentication challenges found")) {
            Log.e(TAG, String.format("Uitgelogd na ophalen van: %s", mClazz.getSimpleName()));
            Log.i(TAG, String.format("URL: %s", getUrl()));
        }

        // The body can only be decoded when both its bytes and the headers that give its charset
        // exist.
        if (error.networkResponse != null &&
                error.networkResponse.data != null &&
                error.networkResponse.headers != null) {

            try {
                String msg = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                Log.e(TAG, String.format("MSG: %s", msg));
                Gson gson = new Gson();

                // The body is read as an OAuth-style error object; getMessage() is its
                // error_description.
                Error err = gson.fromJson(msg, Error.class);
                if (err != null && err.getMessage() != null) {
                    Log.w(TAG, String.format("Error: %s", err.getMessage()));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                // A body that is not valid JSON for Error, such as an HTML page, is logged and
                // otherwise ignored.
                e.printStackTrace();
            }


        }

    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            // Volley runs this on a worker thread; the charset comes from the Content-Type header
            // and falls back to ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Cache headers are parsed so Volley's cache can store and reuse the decoded response.
            result = Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Malformed JSON becomes a ParseError, which Volley passes to deliverError and so to
            // the error listener.
            Log.e(TAG, String.format("Error in request with class: %s", mClazz.getSimpleName()));
            Log.i(TAG, String.format("URL: %s", getUrl()));

            if (response.data != null) {
                e.printStackTrace();
            }
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley's default getBody form-encodes this map; a null map gives no body.
        return mParams;
    }

    public void setParams(HashMap<String, String> params) {
        this.mParams = params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A JSON body set through setBody takes precedence, and any params are then not sent.
        if (mBody == null) {
            return super.getBody();
        }
        // getBytes uses the platform charset, which on Android is UTF-8, matching the declared
        // content type.
        return mBody.getBytes();
    }

    @Override
    public String getBodyContentType() {
        // A JSON body set through setBody is sent as JSON; form parameters keep Volley's type.
        if (mBody == null) {
            return super.getBodyContentType();
        }
        return "application/json; charset=utf-8";
    }

    public void setBody(Object o) {
        // Serialized at once, so changes made to the object afterwards are not sent.
        this.mBody = new Gson().toJson(o);
    }

    @Override
    public void setRetryPolicy(RetryPolicy retryPolicy) {
        // Volley's Request constructor also goes through this method, so every GsonRequest ends up
        // with MyRetryPolicy whatever is passed in.
        super.setRetryPolicy(new MyRetryPolicy());
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh empty map on each call, so no custom headers are sent.
        return new HashMap<String, String>();
    }
}
