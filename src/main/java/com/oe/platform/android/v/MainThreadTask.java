/*
 * A page built outside a fragment (getView is its root) that runs Runnables on the Android main
 * thread: post executes one at once when the caller is already on the main looper, and otherwise
 * queues it on a main-looper Handler. After stop, new posts are ignored and queued ones are dropped.
 */
package com.oe.platform.android.v;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class MainThreadTask implements LifecycleAware{
    protected Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean alive = true;
    private final Object postLock = new Object();

    public MainThreadTask(){
        alive = true;
    }

    /** The page's root view. */
    public abstract View getView();

    public void onStart() {

    }

    public void onStop() {

    }

    public void post(Runnable r){
        if(handler != null) {
            if (alive) {
                if(Looper.myLooper() == Looper.getMainLooper()){
                    // 已经在主线程,直接运行
                    r.run();
                }else{
                    // 还在子线程，发送到主线程运行
                    synchronized (postLock) {
                        if (alive) {
                            handler.post(r);
                        }
                    }
                }
            }
        }
    }
    public void removeCallback(Runnable r){
        handler.removeCallbacks(r);
    }

    /**
     * Irreversible: no method sets alive back to true.
     */
    public void stop(){
        synchronized (postLock) {
            alive = false;
            handler.removeCallbacksAndMessages(null);
        }
    }
}
