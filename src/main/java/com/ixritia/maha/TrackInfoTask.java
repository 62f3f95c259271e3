package com.ixritia.maha;

import android.os.AsyncTask;

/**
 * Common base of the background tasks that read a playlist item's track info (a station's
 * listener stats, a file's or an asset's tags). The screens keep the running one under this type
 * so they can cancel it whatever its kind.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
