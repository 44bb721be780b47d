package com.lanmetra.util.trigger;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the handlers an app wants run the first time a place is used, and runs each once.
 */
public class TriggerManager {

    private final Map<TriggerKey, ActionHandler> triggers = new EnumMap<>(TriggerKey.class);

    public synchronized void setTrigger(TriggerKey key, ActionHandler handler) {
        // A null handler clears the key.
        if (handler == null) triggers.remove(key);
        else triggers.put(key, handler);
    }

    /**
     * The handler is taken out under the lock, so repeated or concurrent fires of one key run it
     * at most once. It then runs outside the lock.
     */
    public void fire(TriggerKey key, int anchorViewId) {
        ActionHandler handler;
        synchronized (this) {
            handler = triggers.remove(key);
        }
        if (handler == null) return;
        handler.setExtra("anchorViewId", String.valueOf(anchorViewId));
        handler.loadData();
    }
}
