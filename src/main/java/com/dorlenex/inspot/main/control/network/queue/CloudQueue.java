/*
 * Applies pending cloud setting changes to freshly received cloud data, so the data shows what was
 * requested rather than an older server value. Pending values are queued under the cloud id, one
 * per action. handle copies the free-wifi enabled value or the internet block value from the
 * queued copy onto the incoming one. The base class then counts each application and drops the
 * entry once it passes the retain count.
 */
package com.dorlenex.inspot.main.control.network.queue;

import com.dorlenex.inspot.common.util.Pair;
import com.dorlenex.veles.version.Entity;
import com.dorlenex.veles.version.home.CloudDto;

import java.util.Iterator;
import java.util.Map;

public class CloudQueue extends EntityQueue {

    public static final int FREE_WIFI    = 30;
    public static final int USER_CONTROL = 31;

    @SuppressWarnings("unchecked")
    public void handle(CloudDto cloudDto) {
        if (!queue.isEmpty()) {
            // Entries are looked up by getId, so they must have been put with the cloud id as key.
            EntityQueue.QueueItem queueItem = queue.get(cloudDto.getId());
            if (queueItem != null) {
                Iterator<Map.Entry<Integer, Pair<Entity, Integer>>> it = queueItem.actions.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Pair<Entity, Integer>> entry = it.next();
                    int action = entry.getKey();
                    CloudDto queueCloud = (CloudDto) entry.getValue().first;

                    switch (action) {
                        case FREE_WIFI:
                            // The queued value wins over the incoming one, and cloudDto is changed
                            // in place for the caller.
                            if (!queueCloud.getVap().getEnabled().equals(cloudDto.getVap().getEnabled())) {
                                cloudDto.getVap().setEnabled(queueCloud.getVap().getEnabled());
                            }
                            retainOrRemove(queueItem, cloudDto.getId(), action, it);
                            break;
                        case USER_CONTROL:
                            if (!queueCloud.isBlockInternet().equals(cloudDto.isBlockInternet())) {
                                cloudDto.setBlockInternet(queueCloud.isBlockInternet());
                            }
                            retainOrRemove(queueItem, cloudDto.getId(), action, it);
                            break;
                        // Only FREE_WIFI and USER_CONTROL are expected under a cloud key; a RENAME
                        // or any other action queued there throws here.
                        default:
                            throw new IllegalStateException("Unknown action!");
                    }
                }
            }
        }
    }
}
