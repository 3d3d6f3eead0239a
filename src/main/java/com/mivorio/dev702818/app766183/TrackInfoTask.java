/*
 * Adds no behaviour to AsyncTask: it has no progress values, only four shared integer progress ids
 * from 0 to 3.
 */
package com.mivorio.dev702818.app766183;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch what the track info dialog shows.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	static final int NOTHING_PROGRESS_ID = 0;
	static final int LOAD_PROGRESS_ID = 1;
	static final int LOAD_COMPLETE_PROGRESS_ID = 2;
	static final int ERROR_PROGRESS_ID = 3;
}
