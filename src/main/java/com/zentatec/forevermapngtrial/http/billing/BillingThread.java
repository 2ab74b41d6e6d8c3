package com.zentatec.forevermapngtrial.http.billing;

import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.Logging;

/**
 * Thread for one request to the billing server (6 free map, 7 free map claim, 12 trial registration,
 * 13 trial expiry check). It starts a BillingTask for the request on the UI thread and runs until the
 * task has answered the listener (after its retries) or until it is forced to stop.
 */
public class BillingThread extends Thread {

    private static final String TAG = "BillingThread";

    private final int requestType;

    private final BillingListener listener;

    private final BaseActivity activity;

    private final Object lock = new Object();

    private BillingTask billingTask;

    /**
     * True from start() until the listener has been answered or the thread was stopped.
     */
    private volatile boolean running;

    /**
     * Set by forceToStop(); no answer reaches the listener afterwards.
     */
    private volatile boolean forcedToStop;

    /**
     * Answers the caller's listener once, unless the thread was stopped, and ends the thread.
     */
    private final BillingListener answerListener = new BillingListener() {

        @Override
        public void onResultFound(String result, int requestType) {
            if (finish()) {
                listener.onResultFound(result, requestType);
            }
        }

        @Override
        public void onNoResultFound(int requestType) {
            if (finish()) {
                listener.onNoResultFound(requestType);
            }
        }

        @Override
        public void onErrorOccured(int requestType) {
            if (finish()) {
                listener.onErrorOccured(requestType);
            }
        }

        @Override
        public void userHasAlreadyBoughtThisItem(String productId) {
            if (finish()) {
                listener.userHasAlreadyBoughtThisItem(productId);
            }
        }
    };

    /**
     * @param requestType
     *            the request to the billing server: 6, 7, 12 or 13
     * @param listener
     *            receives the answer
     * @param activity
     *            the activity that makes the request
     */
    public BillingThread(int requestType, BillingListener listener, BaseActivity activity) {
        super(TAG);
        this.requestType = requestType;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
        Logging.writeLog(TAG, "Billing request " + requestType + " started", 0);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {
                    if (running) {
                        billingTask = new BillingTask(requestType, answerListener);
                        billingTask.execute(activity);
                    }
                }
            }
        });
        synchronized (lock) {
            while (running) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logging.writeLog(TAG, "Interrupted while waiting for billing request " + requestType, 0);
                }
            }
        }
        Logging.writeLog(TAG, "Billing request " + requestType + " finished", 0);
    }

    /**
     * @return true while the request has not been answered and the thread was not stopped
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Stops the thread: the request is cancelled and its answer, if one still comes, is dropped.
     */
    public void forceToStop() {
        synchronized (lock) {
            forcedToStop = true;
            if (billingTask != null) {
                billingTask.cancel(true);
            }
            running = false;
            lock.notifyAll();
        }
    }

    /**
     * Ends the thread after an answer.
     * 
     * @return true if the answer must reach the listener
     */
    private boolean finish() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
            return !forcedToStop;
        }
    }
}
