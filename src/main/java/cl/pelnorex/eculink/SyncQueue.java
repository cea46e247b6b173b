/*
 * Provides a synchronized FIFO queue whose take can wait with a timeout and returns the shared
 * SENTINEL object when it times out. sentinelQueued ensures at most one SENTINEL is queued at a
 * time, so repeated puts of it collapse into one.
 */
package cl.pelnorex.eculink;

import java.util.ArrayList;

final class SyncQueue
{
    //
    //  Sentinel value:
    //
    
    public  static final Object SENTINEL = new Object();
    
    
    //
    //  Private data:
    //
    
    private boolean sentinelQueued = false;
    private final ArrayList items = new ArrayList();
    
    
    //
    //  Constructor:
    //
    
    public SyncQueue()
    {
    }
    
    
    //
    //  Routines:
    //
    
    public final synchronized void clear()
    {
        items.clear();
        sentinelQueued = false;
    }
    
    public final synchronized void put(final Object object)
    {
        if (object == SENTINEL)
        {
            if (sentinelQueued) return;
            sentinelQueued = true;
        }
        
        items.add(object);
        // notify wakes one waiter for each item put.
        notify();
    }
    
    public final synchronized Object take(final long timeout)
    {
        while (true)
        {
            if (items.size() != 0)
            {
                Object object = items.remove(0);
                if (object == SENTINEL) sentinelQueued = false;
                return object;
            }
            
            try
            {
                // A timeout of 0 waits without limit, and the loop then checks again.
                wait(timeout);
            } catch (final InterruptedException ex)
            {
                throw new LinkException(ex);
            }
            
            // With a positive timeout, a queue still empty after waking yields SENTINEL, whatever
            // caused the wake.
            if (timeout > 0 && items.size() == 0) return SENTINEL;
        }
    }
    
}
