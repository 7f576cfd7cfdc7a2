/*
 * Applies pending user-device changes to device data received from the server, so the requested
 * state shows until the queued entry expires. The changes are renaming, internet blocking and the
 * vip value. Entries are keyed by the device MAC address. Each queued action copies one field from
 * the queued copy onto the incoming device before the base class counts it and possibly drops it.
 */
package com.dorlenex.inspot.main.control.network.queue;

import com.dorlenex.inspot.common.util.Pair;
import com.dorlenex.veles.version.Entity;
import com.dorlenex.veles.version.home.UserDeviceDto;

import java.util.Iterator;
import java.util.Map;

public class UserDeviceQueue extends EntityQueue {

    public static final int BLOCK   = 10;
    public static final int VIP     = 11;

    @SuppressWarnings("unchecked")
    public void handle(UserDeviceDto userDeviceDto, String tag) {
        if (!queue.isEmpty()) {
            // Lookup uses getMac, not getId, so entries must be put with the MAC as key to be
            // found.
            QueueItem queueItem = queue.get(userDeviceDto.getMac());
            if (queueItem != null) {
                Iterator<Map.Entry<Integer, Pair<Entity, Integer>>> it = queueItem.actions.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Pair<com.dorlenex.veles.version.Entity, Integer>> entry = it.next();
                    int action = entry.getKey();
                    UserDeviceDto queueEntity = (UserDeviceDto) entry.getValue().first;

                    switch (action) {
                        case RENAME:
                            if (!queueEntity.getName().equals(userDeviceDto.getName())) {
                                userDeviceDto.setName(queueEntity.getName());
                            }
                            retainOrRemove(queueItem, userDeviceDto.getMac(), action, it);
                            break;
                        case BLOCK:
                            // The queued block state replaces the reported one, and userDeviceDto
                            // is changed in place for the caller.
                            if (!userDeviceDto.isBlockInternet().equals(queueEntity.isBlockInternet())) {
                                userDeviceDto.setBlockInternet(queueEntity.isBlockInternet());
                            }
                            retainOrRemove(queueItem, userDeviceDto.getMac(), action, it);
                            break;
                        case VIP:
                            // getVip on the incoming device must return a non-null object, since
                            // equals is called on it.
                            if (!userDeviceDto.getVip().equals(queueEntity.getVip())) {
                                userDeviceDto.setVip(queueEntity.getVip());
                            }
                            retainOrRemove(queueItem, userDeviceDto.getMac(), action, it);
                            break;
                        // Any action other than RENAME, BLOCK and VIP makes this handle throw,
                        // unlike the base handle, which skips such actions.
                        default:
                            throw new IllegalStateException("Unknown action!");
                    }
                }
            }
        }
    }


}
