/*
 * Runs on the tracker's TaskQueue, one instance per connectCsm call. It sends its own record, and
 * a result of 1001 is saved under that status. It then resends every stored 1001 record, deleting
 * those whose new result differs, and, while needSendUnsent is set, resends the -2 records and
 * rewrites each non-1001 result as that record's status.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

   // Sends one event, then retries stored failed events and, once, the stored unsent ones.
   final class CsmUploadTask extends AnalyticsTracker.AnalyticsTask {
      final AnalyticsTracker tracker;
      final HashMap params;
      
      CsmUploadTask(AnalyticsTracker tracker, final HashMap params) {
         // AnalyticsTask is an inner class, so its constructor needs the enclosing tracker.
         tracker.super();
         this.tracker = tracker;
         this.params = params;
      }
      
      @Override
      final void execute() {
         // Same key format as sendEvent and reportCrash: Play_ID followed by the login id.
         String loginId = (String)this.params.get("Play_ID") + this.tracker.getLoginId();
         String data = AnalyticsTracker.encodeParams(this.params, "utf-8");
         int error = HttpReporter.send(data, this.tracker.serverUrl);
         if (this.tracker.eventStore != null) {
            // Results other than 1001 are not stored, so those records are not retried.
            if (error == 1001) {
               this.tracker.eventStore.save(data, loginId, error);
            }
            ArrayList events = this.tracker.eventStore.getEvents(1001);
            if (events != null && events.size() > 0) {
               for (int i = 0; i < events.size(); i ++) {
                  int result = HttpReporter.send((String)((HashMap)events.get(i)).get("datainfo"), this.tracker.serverUrl);
                  if (AnalyticsTracker.debugEnabled) {
                     Log.i("AppAnalytics", " HTTP_BAD  data :" + ((String)((HashMap)events.get(i)).get("datainfo")));
                  }
                  // A 1001 result leaves the record in place for the next task.
                  if (result != 1001) {
                     this.tracker.eventStore.delete((String)((HashMap)events.get(i)).get("dataid"));
                  }
               }
            }
            if (this.tracker.needSendUnsent) {
               ArrayList unsentEvents = this.tracker.eventStore.getEvents(-2);
               if (unsentEvents != null && unsentEvents.size() > 0) {
                  for (int j = 0; j < unsentEvents.size(); j ++) {
                     int unsentResult = HttpReporter.send((String)((HashMap)unsentEvents.get(j)).get("datainfo"), this.tracker.serverUrl);
                     if (AnalyticsTracker.debugEnabled) {
                        Log.i("AppAnalytics", "   UNSENT data :" + ((String)((HashMap)unsentEvents.get(j)).get("datainfo")));
                     }
                     if (unsentResult != 1001) {
                        this.tracker.eventStore.update((String)((HashMap)unsentEvents.get(j)).get("datainfo"), (String)((HashMap)unsentEvents.get(j)).get("dataid"), unsentResult);
                     }
                  }
               }
               // Runs even when no unsent records were found, and nothing here sets the flag back,
               // so later tasks skip this pass.
               AnalyticsTracker.clearUnsentFlag(this.tracker);
            }
         }
      }
   }
