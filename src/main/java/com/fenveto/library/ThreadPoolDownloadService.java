/*
 * Downloads each Intent's data URI into the cache on a small thread pool and reports the resulting
 * path to the Messenger passed with the Intent. It is only started, never bound. Each start
 * command queues one task, and that task stops its own start id when it finishes.
 */
package com.fenveto.library;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.FileUtils;

public class ThreadPoolDownloadService extends Service {
    ExecutorService executor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        // At most four downloads run at once; further start commands wait in the executor's queue.
        executor= Executors.newFixedThreadPool(4);
    }
    @Override
    public void onDestroy() {
        executor.shutdown();
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Runnable task=new Runnable() {
            @Override
            public void run() {
                try {
                    String outputPath = FileUtils.downloadToCache(ThreadPoolDownloadService.this, intent.getData());

                    Log.v("TPDS", "outputPath=" + outputPath);
                    Messenger messenger = intent.getParcelableExtra("MESSENGER");
                    Message message = Message.obtain();
                    // A null path is reported as what -1. Otherwise the caller's WHAT extra is
                    // echoed, defaulting to 0, along with its bundle-extras.
                    if (outputPath == null) {
                        message.what = -1;
                    } else {
                        message.what = intent.getIntExtra("WHAT", 0);
                    }
                    Bundle data = new Bundle();
                    data.putString("PATHNAME", outputPath);
                    data.putBundle("bundle-extras", intent.getBundleExtra("bundle-extras"));
                    message.setData(data);
                    Log.v("TPDS", "sending message" + message);
                    try {
                        messenger.send(message);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // Runs even after a failure, so each start id is released. The service stops only
                // when the most recent start id is stopped.
                stopSelf(startId);
            }
        };
            executor.execute(task);
        // If the process dies before stopSelf runs for this start id, the system redelivers the
        // same Intent and the download is repeated.
        return START_REDELIVER_INTENT;
    }

}
