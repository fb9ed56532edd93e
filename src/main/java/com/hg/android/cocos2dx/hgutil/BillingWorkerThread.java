package com.hg.android.cocos2dx.hgutil;

import com.android.vending.billing.IInAppBillingService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs queued tasks in the background on a separate thread.
 * 
 * Specifically for billing operations + processing.
 *
 */
public class BillingWorkerThread extends Thread
{
    /**
     * Tasks wait until a service is set. setService doesn't notify, so a waiting thread resumes
     * only on the next scheduleRunnable or dispose.
     */
    private IInAppBillingService mService;
    private Queue<Runnable> workerQueue = new ConcurrentLinkedQueue<Runnable>();
    private boolean isActive = true;
    
    public BillingWorkerThread()
    {
        super("BillingWorkerThread");
    }
    
    public void setService(IInAppBillingService service)
    {
        mService = service;
    }
    
    @Override
    public void run()
    {
        // Runs queued tasks one at a time, in insertion order, on this thread.
        while (isActive) 
        {
            // Wait until service is there and queue is not empty
            while (mService == null || workerQueue.size() == 0)
            {
                synchronized (this)
                {
                    try
                    {
                        // checked again under the lock: a notify since the check above is not lost
                        if (isActive && (mService == null || workerQueue.size() == 0)) wait();
                    }
                    catch (InterruptedException e)
                    {
                        // Ignore
                    }
                }

                // If deactivated wake up and end thread
                if (!isActive) return;
            }

            // Run the next task
            Runnable runner = workerQueue.poll();
            if (runner != null) runner.run();
        }
    }
    
    public void scheduleRunnable(Runnable runner)
    {
        // Added before notify so the woken thread finds the task in the queue.
        workerQueue.add(runner);
        synchronized (this)
        {
            notify();
        }
    }
    
    /**
     * The thread ends after the current task. Tasks still queued are never run.
     */
    public void dispose()
    {
        isActive = false;
        synchronized (this)
        {
            notify();
        }
    }

}
