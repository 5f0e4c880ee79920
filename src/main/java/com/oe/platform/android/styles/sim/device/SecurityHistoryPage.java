/*
 * Loads the security trigger history of the current network over HTTP and shows it as a list, with
 * a spinner that filters by device name. refresh sends the request, resolves each trigger's short
 * id to a device config, sorts the triggers newest first and hands them to populateList, which
 * fills HistoryAdapter. Response callbacks post their view changes through handler. The loading,
 * empty, failed and list states each leave exactly one of the four views visible. The histories
 * list and the device map are shared by reference with the adapter, so changes made here reach it
 * once it is notified.
 */
package com.oe.platform.android.styles.sim.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.ViewIds;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.v.MainThreadTask;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.ErrorCodeNames;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.http.HttpCallback;
import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;
import com.ws.utils.http.HttpResponse;
import com.ws.utils.logging.Logger;

import app.account.AccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public final class SecurityHistoryPage extends MainThreadTask
{
    private final View view;
    
    private final LayoutInflater inflater;
    private final RecyclerView recycler;
	private final TintImageView refreshButton;
    private final LinearLayout emptyLayout;
    private final LinearLayout failedLayout;
    private final TextView reasonText;
	private final TextView retryText;
    private final ProgressBar progressBar;
    private final Spinner spinner;
    private final HistoryAdapter adapter;
    
    /**
     * Full sorted result of the last successful refresh. The adapter gets this same list object,
     * so it is cleared and refilled in place, never replaced.
     */
    private final ArrayList<NetworkConfig.Message.TriggerHistory> histories;
    /**
     * Window start, set only in the constructor. refresh moves only endTime, so each request
     * covers construction time minus 30 days up to now.
     */
    private long startTime;
    private long endTime;
    
    // Device id -> device map
    private final HashMap<Integer, NetworkConfig.DeviceBaseConfig> deviceMap;
    
    // Device name -> id map
    private final HashMap<String, Integer> deviceIdByName;
    
    /**
     * Inflates the layout without attaching it, looks up the views, sets the window to end now and
     * starts the first load. The retry text and the refresh button both call refresh.
     */
    public SecurityHistoryPage(LayoutInflater inflater, ViewGroup container)
    {
        this.inflater = inflater;
        
        view = inflater.inflate(R.layout.page_sim_security_history, container, false);
        
        recycler = view.findViewById(ViewIds.recycler);
        spinner = view.findViewById(ViewIds.spinner);
        refreshButton = view.findViewById(ViewIds.ivRefresh);
        emptyLayout = view.findViewById(ViewIds.llEmpty);
        failedLayout = view.findViewById(ViewIds.llFailed);
        reasonText = view.findViewById(ViewIds.tvReason);
        retryText = view.findViewById(ViewIds.tvRetry);
        progressBar = view.findViewById(ViewIds.progress);
        
        histories = new ArrayList<>();
        endTime = System.currentTimeMillis();
        // The L suffix makes the product long: 30 * 24 * 3600000 = 2,592,000,000 ms, which is
        // above the int maximum of 2,147,483,647.
        startTime = endTime - 30 * 24 * 3600_000L; // 30 days ago
        
        deviceMap = new HashMap<>();
        deviceIdByName = new HashMap<>();
        adapter = new HistoryAdapter(histories, deviceMap);
        // The request starts before the adapter is attached. The response arrives later, and
        // populateList checks for a missing adapter anyway.
        refresh();
        
        recycler.setAdapter(adapter);
        recycler.addItemDecoration(UiUtils.createHorizontalDivider(inflater.getContext()));
        recycler.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        
        retryText.setBackground(UiUtils.getTintedDrawable(R.drawable.round_rect_orange, ThemeColors
            .getThemeMode()));
        retryText.setOnClickListener((v) -> refresh());
        refreshButton.setOnClickListener((v) -> refresh());
    }
    
    /**
     * Called from the HTTP callback, so the view changes are posted. The reason text reads, for
     * example, reason:404.
     */
    private void showError(int code, String reason)
    {
        handler.post(() -> {
            failedLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            recycler.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            reasonText.setText(reason + ":" + code);
        });
    }
    
    /**
     * Runs inside a posted task. It replaces the shared list contents, notifies the adapter and
     * rebuilds the spinner with the all label inserted first. That insert changes the devices list
     * in place.
     */
    private void populateList(final List<? extends NetworkConfig.Message.TriggerHistory> data, final
        ArrayList<String> devices, final HashMap<String, Integer> deviceIdByName)
    {
        failedLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        recycler.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        histories.clear();
        histories.addAll(data);
        
        if (recycler.getAdapter() != null)
            recycler.getAdapter().notifyDataSetChanged();
        
        final String allLabel = UiUtils.getStringRes(R.string.all);
        devices.add(0, allLabel);
        spinner.setAdapter(new ArrayAdapter<>(inflater.getContext(),
            android.R.layout.simple_spinner_dropdown_item, devices));
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id)
            {
                // Filtering goes by the displayed text rather than the position, so the selected
                // view must be a TextView. A name that maps to no id yields an empty list.
                if (!(view instanceof TextView))
                    return;
                
                TextView textView = (TextView) view;
                String s = textView.getText().toString();
                if (s.equals(allLabel))
                {
                    adapter.setHistories(histories);
                }
                else
                {
                    ArrayList<NetworkConfig.Message.TriggerHistory> filtered =
                        new ArrayList<>();
                    for (NetworkConfig.Message.TriggerHistory item : histories)
                    {
                        // Names are keys, so two devices with the same name map to whichever sid
                        // was stored last.
                        Integer deviceId = deviceIdByName.get(s);
                        if (deviceId != null && item.sid == deviceId)
                            filtered.add(item);
                    }
                    adapter.setHistories(filtered);
                }
                // setHistories only swaps the reference, so this notify is what redraws the rows.
                adapter.notifyDataSetChanged();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                adapter.setHistories(histories);
                adapter.notifyDataSetChanged();
            }
        });
    }
    
    private void showEmpty()
    {
        handler.post(() -> {
            failedLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        });
    }
    
    private void showLoading()
    {
        handler.post(() -> {
            failedLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            recycler.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        });
    }
    
    @Override
    public View getView()
    {
        return view;
    }
    
    public final void refresh()
    {
        endTime = System.currentTimeMillis();
        
        showLoading();
        // Re-enabled at the end of onResponse.
        refreshButton.setEnabled(false);
        
        // The access token and the time range travel as a JSON body query parameter. Locale.US
        // keeps the %d values in ASCII digits.
        final String READ_PATTERN = "%s/processor/networks/%s/triggerHistory?body={\"accessToken\":" +
            "\"%s\", \"range\":{\"start\":%d,\"end\":%d}}";
        
        final GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
        if (network == null)
        {
            showEmpty();
            refreshButton.setEnabled(true);
            return;
        }
        
        String url = String.format(Locale.US, READ_PATTERN, SysConfig.apiUrl,
            String.valueOf(network.getLocalId()), AccountManager.getInstance().getAccessToken(),
            startTime, endTime);
        
        HttpRequest httpRequest = new HttpRequest(HttpMethod.GET, url, HttpRequest.defaultHeaders());
        HttpManager.getInstance().send(httpRequest, new HttpCallback()
        {
            @Override
            public void onResponse(HttpResponse httpResponse)
            {
                if (httpResponse.isSuccess())
                {
                    // A missing rspCode reads as -1 and goes to the error path.
                    int rspCode = httpResponse.body.optInt("rspCode", -1);
                    if (rspCode != 0)
                    {
                        showError(rspCode, ErrorCodeNames.getMessage(rspCode));
                    }
                    else
                    {
                        JSONArray array = httpResponse.body.optJSONArray
                            ("triggerHistory");
                        // A mutable holder lets the posted lambda read the list even though it is
                        // reassigned after sorting. A plain local used in a lambda must be
                        // effectively final.
                        final kotlin.jvm.internal.Ref.ObjectRef<List<NetworkConfig.Message.TriggerHistory>> triggers =
                            new kotlin.jvm.internal.Ref.ObjectRef<>();
                        triggers.element = NetworkConfig.Message.TriggerHistory.fromJsonArray(array);
                        
                        final ArrayList<String> sids = new ArrayList<>();
                        for (NetworkConfig.Message.TriggerHistory trigger : triggers.element)
                        {
                            // deviceMap keeps its entries across refreshes, so each sid is looked
                            // up only once. Sids with no config stay unmapped and are bound as
                            // unknown devices.
                            if (deviceMap.containsKey(trigger.sid))
                                continue;
                            
                            NetworkConfig.DeviceBaseConfig conf =
                                network.getConfigByShortId(trigger.sid);
                            if (conf != null)
                            {
                                deviceMap.put(trigger.sid, conf);
                                deviceIdByName.put(conf.deviceName, trigger.sid);
                                Logger.debug("SimSecurityHistoryPage",
                                    "Add device " + conf.deviceName + " to map for sid " +
                                        trigger.sid);
                            }
                        }
                        // The spinner choices are every device name mapped so far, not only those
                        // in this result.
                        sids.addAll(deviceIdByName.keySet());
                        
                        triggers.element = kotlin.collections.CollectionsKt.sortedWith(triggers.element,
                            new HistoryComparator<NetworkConfig.Message.TriggerHistory>());
                        
                        // The empty-or-list decision runs on the handler. showEmpty posts once
                        // more, which only defers its view changes.
                        handler.post(() -> {
                            if (triggers.element.isEmpty())
                                showEmpty();
                            else
                                populateList(triggers.element, sids, deviceIdByName);
                        });
                    }
                }
                else
                {
                    // A non-success HTTP response shows its status code with the generic
                    // connectivity message.
                    showError(httpResponse.statusCode, UiUtils.getStringRes(R.string.check_internet));
                }
                
                // Reached on every response path and posted after the state change, so the button
                // is enabled again whether the result was a list, an empty result or an error.
                handler.post(() -> refreshButton.setEnabled(true));
            }
        });
    }
}
