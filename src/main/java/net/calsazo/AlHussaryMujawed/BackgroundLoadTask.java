package net.calsazo.AlHussaryMujawed;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups; results arrive only in onPostExecute, none after cancel.
 */
public abstract class BackgroundLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
