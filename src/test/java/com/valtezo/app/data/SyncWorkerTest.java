/*
 * Checks SyncWorker through WorkManager. syncNow enqueues one-off unique work "valtezo_sync_now"
 * that brings the question pack and the account's points into the session and store. schedule
 * keeps a single periodic unique work "valtezo_sync_periodic" every 12 hours, needing a connected
 * network. The first test then reads the synced data back through the question store and the
 * Revise and Home screens.
 */
package com.valtezo.app.data;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.ui.HomeFragment;
import com.valtezo.app.ui.HomeFragmentTest;
import com.valtezo.app.ui.ReviseFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    @Test
    public void syncBringsPackAndPoints() throws Exception {
        String token = TestSupport.signIn("Jean Pierre", "9e");
        // Points are credited on the server first, so the sync has a non-zero value to bring back.
        TestSupport.call("POST", "/api/score", new JSONObject().put("points", 35), token);
        SyncWorker.syncNow(app);
        // WorkManager runs it: the work ends SUCCEEDED, and its requests then bring pack and points.
        TestSupport.idleUntil(() -> session.getLastSync() > 0 && session.getPoints() == 35
                && nowWork().getState() == WorkInfo.State.SUCCEEDED);
        // The class list comes from the downloaded pack, in this order.
        assertEquals(Arrays.asList("9e", "ns4", "prefac"), QuestionStore.get(app).getClasses());

        RecyclerView list = HomeFragmentTest.host(new ReviseFragment()).findViewById(R.id.listSubjects);
        // The revise list built from the synced pack shows four items.
        assertEquals(4, list.getAdapter().getItemCount());
        String last = HomeFragmentTest.text(HomeFragmentTest.host(new HomeFragment()), R.id.lastSyncText);
        // Passing the text as the message shows the actual value if the prefix is missing.
        assertTrue(last, last.startsWith("dernière : "));
    }

    /**
     * Blocks on the future for the one-off unique work and takes its first entry. Checked
     * exceptions are rethrown unchecked so the call fits inside an idle condition.
     */
    private WorkInfo nowWork() {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("valtezo_sync_now").get().get(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the stored WorkSpec from WorkManager's work database by id. The query runs on a
     * separate single-thread executor while the test blocks on the result.
     */
    private WorkSpec spec(WorkInfo w) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
                .getWorkDatabase().workSpecDao().getWorkSpec(w.getId().toString())).get();
    }

    @Test
    public void scheduleKeepsOnePeriodicWork() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        SyncWorker.schedule(app);
        // A second schedule call must leave one entry with the same id, so the existing periodic
        // work is kept, not replaced.
        List<WorkInfo> first = wm.getWorkInfosForUniqueWork("valtezo_sync_periodic").get();
        SyncWorker.schedule(app);
        List<WorkInfo> again = wm.getWorkInfosForUniqueWork("valtezo_sync_periodic").get();
        assertEquals(1, again.size());
        assertEquals(first.get(0).getId(), again.get(0).getId());
        WorkSpec spec = spec(again.get(0));
        assertEquals(TimeUnit.HOURS.toMillis(12), spec.intervalDuration);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());

        SyncWorker.syncNow(app);
        List<WorkInfo> now = wm.getWorkInfosForUniqueWork("valtezo_sync_now").get();
        assertEquals(1, now.size());
        spec = spec(now.get(0));
        assertFalse(spec.isPeriodic());
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
    }
}
