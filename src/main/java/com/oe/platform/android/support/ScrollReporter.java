/*
 * Gathers the ids of devices shown in a scrolled list and passes them to
 * HeartbeatManager.updateAccounts, so the heartbeat probes those devices. attachScrollListener
 * registers a listener on a RecyclerView. Each
 * time scrolling settles, that listener reads a position range pStart to pEnd from the project's
 * LinearLayoutManager. It then hands that range, together with the backing list, to
 * reportVisibleItems of the given reporter.
 */
package com.oe.platform.android.support;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.entity.Target;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.heartbeat.HeartbeatManager;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ScrollReporter {

    private static final String tag = "c";


    /**
     * Returns the listener so the caller can later remove it with removeOnScrollListener. With a
     * null reporter the listener only logs.
     */
    public static RecyclerView.OnScrollListener attachScrollListener(final RecyclerView recyclerView, final List<?> dataList, final ScrollReporter reporter) {
        final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                Logger.debug(tag, "newState: " + newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // Ranges are read only through the project's LinearLayoutManager; with any
                    // other layout manager, or none, nothing is reported.
                    if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager))
                        return;
                    final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    final int pStart = linearLayoutManager.findFirstVisibleItemPosition();
                    final int pEnd = linearLayoutManager.findLastVisibleItemPosition();
                    // Layout not ready yet: check again later
                    if (pEnd < 0) {
                        // Here this is the anonymous listener, so the retry reruns the same idle
                        // handling after 500 ms. It keeps rescheduling every 500 ms while pEnd
                        // stays negative.
                        recyclerView.postDelayed(() -> this.onScrollStateChanged(recyclerView, newState), 500);
                    }
                    Logger.debug(tag, "Scroll state change, start: " + pStart + ", end: " + pEnd);
                    if(null != reporter){
                        reporter.reportVisibleItems(dataList, pStart, pEnd + 1);
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(onScrollListener);
        return onScrollListener;
    }

    public void onStart(){
    }

    public void onStop(){
    }

    public void postTask(Runnable r){
    }

    public void reportVisibleItems(List<?> dataList, int pStart, int pEnd){
        // pEnd is exclusive: pStart 2 and pEnd 5 read items 2, 3 and 4. A range that reaches past
        // the list size, or has a negative start, is dropped whole rather than clamped.
        if(pStart < 0 || pEnd > dataList.size())
            return;
        ArrayList<UniId> uniIds = new ArrayList<>();
        for (int p = pStart; p < pEnd; p++){
            Object item = null;
            try{
                item = dataList.get(p);
                if(item instanceof NetworkConfig.DeviceBaseConfig){
                    UniId uniId = ((NetworkConfig.DeviceBaseConfig) item).devId;
                    uniIds.add(uniId);
                }else if(item instanceof BaseDevice){
                    UniId uniId = ((BaseDevice)item).getUniId();
                    uniIds.add(uniId);
                }else if(item instanceof Target && ((Target) item).isDevice()){
                    UniId uniId = ((Target) item).uniId();
                    uniIds.add(uniId);
                }
            }catch (Exception e){
                e.printStackTrace();
                // The loop stops at the first failing read, but ids already gathered are still
                // sent below. Items of other types, and targets that are not devices, add nothing.
                break;
            }
        }
        HeartbeatManager.getInstance().updateAccounts(uniIds);
    }

}
