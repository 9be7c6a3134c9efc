/*
 * Runs a lookup of one track's details in the background. doInBackground unwraps the single
 * execute argument and hands it to load; subclasses supply load and report from onPostExecute.
 */
package com.melridex.terbaru;

import android.os.AsyncTask;

/**
 * Looks up the details of one track in the background: a stream's status or a file's tags. The
 * screens keep the pending task so they can cancel it; a cancelled task reports nothing, because
 * AsyncTask then skips onPostExecute, where the subclasses call back.
 *
 * @param <Params> what the track is read from, passed as the single argument of execute
 * @param <Result> what the lookup gives
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  @SafeVarargs
  @Override
  protected final Result doInBackground(Params... params) {
    // With no argument load receives null, and arguments after the first are ignored. Being final,
    // this method cannot be overridden to bypass load.
    return load(params.length > 0 ? params[0] : null);
  }

  /**
   * Runs on the background thread. The result goes to onPostExecute.
   */
  abstract Result load(Params source);
}
