package com.talveno.urlwabil;

import android.os.AsyncTask;

/** A track info lookup that the activity holds so it can cancel it. */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {
}
