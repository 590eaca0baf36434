package org.quavilia.taxi42.taxi.passenger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

// Receives the push intent and hands it to GcmIntentService, keeping the device awake until the service completes it.
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dispatch-push");
        synchronized (wakeLocks) {
            int id = nextId++;
            service.putExtra("wakelock_id", id);
            wakeLock.acquire(60000);
            wakeLocks.put(id, wakeLock);
        }
        context.startService(service);
    }

    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra("wakelock_id", 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
