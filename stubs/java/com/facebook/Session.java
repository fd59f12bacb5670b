// Stand-in for the Facebook sign-in session (the app opens no Facebook login; the session is never open)
package com.facebook;

import android.content.Context;

public class Session {
    private static Session sActive;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActive;
    }

    public static void setActiveSession(Session session) {
        sActive = session;
    }

    public boolean isOpened() {
        return false;
    }

    public void close() {
    }
}
