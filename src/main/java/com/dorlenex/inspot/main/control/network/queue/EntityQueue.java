/*
 * Holds requested entity changes the server may not report yet, so that later reads overwrite
 * incoming data with the requested values a bounded number of times. Each key maps to a QueueItem
 * whose actions map each action code to the queued entity and a use count. put adds or replaces an
 * action with its count at zero. The handle methods apply queued values and call retainOrRemove,
 * and the remove methods drop entries early.
 */
package com.dorlenex.inspot.main.control.network.queue;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.util.Pair;
import com.dorlenex.veles.version.Entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EntityQueue {

    public static final int RENAME = 1;

    /**
     * Sets how many applications an action survives before it is dropped; see retainOrRemove.
     */
    protected int retainCount;
    protected Map<String, QueueItem> queue;

    protected static final String LOG_CLASS = "inspot [" + EntityQueue.class.getSimpleName() + "] ";

    public EntityQueue() {
        this(3);
    }

    public EntityQueue(int retainCount) {
        this.queue = new HashMap<>(1);
        this.retainCount = retainCount;
    }

    @SuppressWarnings("unchecked")
    public void handle(Entity entity ) {
        QueueItem queueItem = queue.get(entity.getId());
        if (queueItem != null) {
            Iterator<Map.Entry<Integer, Pair<Entity, Integer>>> it = queueItem.actions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Pair<Entity, Integer>> entry = it.next();
                // Only RENAME is applied here; other actions in the item are skipped and their
                // counts stay as they are.
                if (entry.getKey().equals(RENAME)) {
                    Entity queueEntity = entry.getValue().first;
                    if (!queueEntity.getName().equals(entity.getName())) {
                        entity.setName(queueEntity.getName());
                    }
                    retainOrRemove(queueItem, entity.getId(), RENAME, it);
                }
            }
        }
    }

    public void clear() {
        queue.clear();
    }

    public void put(String key, Entity value, int action) {
        QueueItem queueItem = queue.get(key);
        if (queueItem != null) {
            // Putting an action that already exists replaces its entity and resets its count to 0,
            // which restarts its retain period.
            queueItem.actions.put(action, new Pair<Entity, Integer>(value, 0));
        }
        else {
            queue.put(key, new QueueItem(value, action));
        }
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
    /**
     * Compares the count from before the increment. With retainCount 3, the first three handles
     * see 0, 1 and 2 and keep the action, and the fourth sees 3 and drops it. If this is the last
     * action, the whole key leaves queue. Otherwise only this action is removed through the
     * caller's iterator, which must be positioned on it.
     */
    protected void retainOrRemove(QueueItem item, String key, int action, Iterator<?> actionIterator) {
        Pair<Entity, Integer> pair = item.actions.get(action);
        Integer second = pair.second;
        pair.second++;
        if (second >= retainCount) {
            if (item.actions.size() <= 1) {
                Logger.i(LOG_CLASS, "[retainOrRemove] REMOVING key " + key + " from queue.");
                queue.remove(key);
            }
            else {
                Logger.i(LOG_CLASS, "[retainOrRemove] REMOVING value " + pair.first + " associated with action " + action + " from queue.");
                actionIterator.remove();
            }
        }
    }

    public boolean remove(String id, int action) {
        if (!queue.isEmpty()) {
            QueueItem queueItem = queue.get(id);
            // Returns true only if this action was queued; an item left with no actions is dropped
            // along with its key.
            if (queueItem != null && queueItem.actions.remove(action) != null) {
                if (queueItem.actions.isEmpty()) {
                    queue.remove(id);
                }
                return true;
            }
        }
        return false;
    }

    public boolean remove(String id) {
        return !queue.isEmpty() && queue.remove(id) != null;
    }

    @SuppressWarnings("unchecked")
    class QueueItem {
        public Map<Integer, Pair<Entity, Integer>> actions;

        public QueueItem(Entity value, int action) {
            actions = new HashMap<>(2);
            actions.put(action, new Pair<Entity, Integer>(value, 0));
        }
    }
}
