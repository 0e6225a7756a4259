/*
 * Looks up Activity's invalidateOptionsMenu by reflection once, when the class loads, and calls it
 * through an instance method only if that lookup found it. IOException and access failures are
 * logged, while unchecked causes from the invoked method are rethrown.
 */
package com.example.myandroid;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class Reflect {
    private static final String LOG_TAG = "Reflect";
    /**
     * Stays null when the lookup fails, and myInvalidateOptionsMenu checks for that null before
     * calling.
     */
    private static Method mInvalidateOptionsMenu;

    static {
        initCompatibility();
    }

    private static void initCompatibility() {
        try {
            mInvalidateOptionsMenu = Activity.class.getMethod("invalidateOptionsMenu");
            Log.w(LOG_TAG, "getMethod succeeded"); //$NON-NLS-1$
        } catch (NoSuchMethodException e) {
            Log.w(LOG_TAG, "getMethod failed"); //$NON-NLS-1$
        }
    }

    /**
     * Needs mInvalidateOptionsMenu to be non-null, or invoke throws NullPointerException.
     */
    private static void invalidateOptionsMenu(Activity activity) throws IOException {
        try {
            mInvalidateOptionsMenu.invoke(activity);
            return;
        } catch (InvocationTargetException ite) {
            /*
             * Unwrap the reflection wrapper and rethrow the original cause
             * where its type allows it.
             */
            Throwable cause = ite.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // Any other checked cause is wrapped, so callers see only IOException or unchecked
                // exceptions.
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            // The access failure is logged and the call does nothing.
            Log.e(LOG_TAG, "Unexpected " + ie); //$NON-NLS-1$
        }
    }

    public void myInvalidateOptionsMenu(Activity activity) {
        if (mInvalidateOptionsMenu != null) {
            try {
                invalidateOptionsMenu(activity);
            } catch (IOException ie) {
                // An IOException from the invoked method stops here, so this method throws only
                // unchecked exceptions.
                Log.e(LOG_TAG, "Unexpected " + ie);
            }
        } else {
            Log.w(LOG_TAG, "invalidateOptionsMenu not supprted");
        }
    }
}
