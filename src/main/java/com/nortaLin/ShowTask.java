package com.nortaLin;

import android.os.AsyncTask;

/**
 * The base of the track-info tasks. A screen keeps the running one in a field and cancels it.
 * Each task keeps its own listener; the progress value is the address being read.
 */
public abstract class ShowTask<P, R> extends AsyncTask<P, String, R> {
}
