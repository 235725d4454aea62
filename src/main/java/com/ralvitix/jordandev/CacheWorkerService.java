/*
 * Gives the cache workers a common lifecycle: an optional foreground notification on each start, a
 * cancelled flag raised in onDestroy, and helpers that build and send replies. IntentService runs
 * onHandleIntent one intent at a time on a worker thread. Because the flag is set on the main
 * thread, it is how a running onHandleIntent notices the stop.
 */
package com.ralvitix.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that AudioCacheService starts. Each answers with local broadcasts that
 * echo the extras it was started with, and reports CANCELLED when stopped before its work ends.
 */
abstract class CacheWorkerService extends IntentService
{
    /**
     * Non-zero for services started with startForegroundService, which must enter the foreground
     * at once.
     */
    private final int notificationId;
    /**
     * Set when the service is stopped; work still running then ends as CANCELLED.
     */
    volatile boolean cancelled;

    CacheWorkerService(String name, int notificationId)
    {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs for every start command, before the intent is queued; each call uses the same id,
        // so there is only one notification.
        if (notificationId != 0)
            startForeground(notificationId, (new NotificationCompat.Builder(this, "audio_cache")).setContentTitle(getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build());
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy quits the worker looper, so work still in onHandleIntent can
        // see it. It is never reset for this instance.
        cancelled = true;
        if (notificationId != 0)
            stopForeground(true);
        super.onDestroy();
    }

    /**
     * A broadcast of action with the extras of request, in category DEFAULT.
     */
    final Intent reply(String action, Intent request)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null when the request carried none, and the reply then has no extras.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }

    final void send(Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
