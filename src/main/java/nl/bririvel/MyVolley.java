/*
 * Keeps one shared Volley queue plus the context given to init. newRequestQueue builds extra
 * queues from that context, so init must run first.
 */
package nl.bririvel;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyVolley {
    private static RequestQueue mRequestQueue;
    private static Context mContext;


    public static void init(Context ctx) {
        mContext = ctx;
        mRequestQueue = Volley.newRequestQueue(ctx);
    }

    /**
     * Throws until init has been called.
     */
    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static RequestQueue newRequestQueue() {return Volley.newRequestQueue(mContext); }


}
