/*
 * Gives every background task an id and a registry so it can be cancelled by id. start records the
 * task and runs it on the shared thread pool. Progress and completion pass from the AsyncTask
 * callbacks to the subclass hooks, and completion also removes the task from the registry.
 */
package com.melrania;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Work that DownloadFile and Unzipper run in the background. Each task gets an id, unique across
 * both kinds because Updater keeps their sessions in one map; progress and completion come on the
 * UI thread, and a cancelled task answers nothing more.
 */
abstract class FPBackgroundTask extends AsyncTask<Void, Integer, Boolean>
{
    private static int gNextId = 1;
    private static final Map<Integer, FPBackgroundTask> gActiveTasks = new HashMap<Integer, FPBackgroundTask>();

    /**
     * Taken from the one static counter when the task is built, so ids never repeat within the
     * process.
     */
    final int mId = gNextId++;

    int start()
    {
        // Registered before it runs, so cancelTask works from the moment the id is returned.
        gActiveTasks.put(mId, this);
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return mId;
    }

    static void cancelTask(int id)
    {
        FPBackgroundTask task = gActiveTasks.remove(id);
        // An unknown id, or one already finished or cancelled, does nothing.
        if (task != null)
            task.cancel(true);
    }

    abstract void onProgress(int percent);

    abstract void onComplete(boolean bSuccessful);

    @Override
    protected void onProgressUpdate(Integer... percent)
    {
        onProgress(percent[0]);
    }

    @Override
    protected void onPostExecute(Boolean bSuccessful)
    {
        // Removed on completion, so a later cancel with this id is a no-op.
        gActiveTasks.remove(mId);
        onComplete(bSuccessful);
    }
}
