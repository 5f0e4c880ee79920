/*
 * Lets the user reorder the app's tab modules and previews the result in a bottom-bar mock-up.
 * createContentView loads the tab keys from AppSettings, drops "recent" and "home", fits the three
 * preview slots to the remaining count and binds the keys to a draggable RecyclerView. Each drag
 * step swaps entries in the shared moduleKeys list. When a drag ends, onDragFinished saves the
 * list as JSON for the current account and repaints the preview. When the "fromMain" argument was
 * set, both the back button and isNestedActive return to SimMainFragment instead of popping the
 * back stack.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import com.google.gson.Gson;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.entity.ModuleInfo;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.oe.platform.android.widget.replace.StableIdAdapter;
import com.peldebex.widget.recycler.ItemSwipeCallback;
import com.peldebex.widget.recycler.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModuleSettingFragment extends TitleBarFragment implements ItemSwipeCallback.OnDragFinishListener {
    private Gson serializer = new Gson();
    /**
     * Read from the "fromMain" argument in createContentView. It decides whether leaving goes to
     * SimMainFragment or pops the back stack.
     */
    private boolean openedFromMain = false;
    /**
     * Preview slots: slot i shows moduleKeys.get(i). createContentView shortens this array and
     * textViews when there are fewer keys than slots, so the two always have equal length.
     */
    private ImageView[] iconViews = null;
    private TextView[] textViews = null;
    private RelativeLayout titleLayout;

    /**
     * 刷新底栏预览
     */
    private void refreshPreview() {
        // Loops over the preview slots, not the key list, so only the first iconViews.length keys
        // are shown. A key with no ModuleInfo entry leaves its slot unchanged. The preview uses
        // the normal icon, while the list rows use the pressed one.
        for (int i = 0; i < iconViews.length; i++) {
            ModuleInfo moduleInfo = ModuleInfo.infos.get(moduleKeys.get(i));
            if (moduleInfo != null) {
                iconViews[i].setImageResource(moduleInfo.normal);
                textViews[i].setText(moduleInfo.text);
            }
        }
    }

    /**
     * 创建标题栏视图
     */
    @Override
    protected ViewGroup createTitleBar() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * 创建内容视图
     */
    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup window, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frag_sim_module_setting, window, false);
        titleLayout = view.findViewById(R.id.rl_title);
        TintImageView backButton = view.findViewById(R.id.iv_back);

        RecyclerView moduleCfgView = view.findViewById(R.id.rv_modules);

        //导航Icon
        LinearLayout home = view.findViewById(R.id.ll0);
        LinearLayout device = view.findViewById(R.id.ll1);
        LinearLayout scene = view.findViewById(R.id.ll2);
        LinearLayout plaza = view.findViewById(R.id.ll3);
        LinearLayout my = view.findViewById(R.id.ll4);
        // Only the device, scene and plaza slots go into the arrays. The home and my slots are
        // looked up but never repainted or hidden here.
        LinearLayout[] moduleLayouts = new LinearLayout[]{device, scene, plaza};

        TImageView homeIcon = home.findViewById(R.id.iv0);
        TImageView deviceIcon = device.findViewById(R.id.iv1);
        TImageView sceneIcon = scene.findViewById(R.id.iv2);
        TImageView plazaIcon = plaza.findViewById(R.id.iv3);
        TImageView myIcon = my.findViewById(R.id.iv4);
        iconViews = new TImageView[]{deviceIcon, sceneIcon, plazaIcon};

        TextView homeName = home.findViewById(R.id.tv0);
        TextView deviceName = device.findViewById(R.id.tv1);
        TextView sceneName = scene.findViewById(R.id.tv2);
        TextView plazaName = plaza.findViewById(R.id.tv3);
        TextView myName = my.findViewById(R.id.tv4);
        textViews = new TextView[]{deviceName, sceneName, plazaName};


        // With no arguments bundle, openedFromMain keeps its default of false.
        if(getArguments()!=null){
            openedFromMain = getArguments().getBoolean("fromMain",false);
        }


        backButton.setOnClickListener((v) -> {
            if (!openedFromMain) {
                popBackStackSafely();
            } else {
                navigateWith(SimMainFragment.class, null, false, true, false);
            }

        });

        moduleKeys = AppSettings.getTabs();
        // The removed keys are neither listed nor previewed, so they can't be reordered.
        moduleKeys.remove("recent");
        moduleKeys.remove("home");

        // Example: with two keys left, 2 - 3 < 0, so new arrays of length 2 keep slots 0 and 1 and
        // the plaza layout is hidden. With three or more keys nothing changes, and any extra keys
        // appear only in the list.
        if (moduleKeys.size() - iconViews.length < 0) {
            ImageView[] imageViews = new ImageView[moduleKeys.size()];
            TextView[] tvViews = new TextView[moduleKeys.size()];
            for (int i = 0; i < iconViews.length; i++) {
                if (i < moduleKeys.size()) {
                    imageViews[i] = iconViews[i];
                    tvViews[i] = textViews[i];
                } else {
                    moduleLayouts[i].setVisibility(View.GONE);
                }
            }
            iconViews = imageViews;
            textViews = tvViews;
        }


        // Runs after the trimming so that every slot index is valid in moduleKeys.
        refreshPreview();
        moduleAdapter = new ModuleAdapter();
        moduleCfgView.setAdapter(moduleAdapter);
        moduleCfgView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is the callback's item action listener, so drag moves reach onItemMoved;
        // this fragment hears the end of the drag.
        ItemSwipeCallback callback = new ItemSwipeCallback(moduleAdapter);
        callback.setOnDragFinishListener(this);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(moduleCfgView);
        // A long press hands the touched holder to itemTouchHelper.
        moduleCfgView.addOnItemTouchListener(new RecyclerItemClickListener(moduleCfgView) {
            @Override
            public void onItemLongClick(RecyclerView.ViewHolder child) {
                itemTouchHelper.startDrag(child);
            }
        });
        return view;
    }

    private ItemTouchHelper itemTouchHelper;

    @Override
    public void onDragFinished() {
        //设置根标志
        SettingFragment.isRootPage = false;
        moduleAdapter.notifyDataSetChanged();
        // Stored under "mdconfig", keyed by the account's display name, as a JSON array of keys in
        // their new order. After a drag, for example, the moved key is stored at its new index.
        UiUtils.putPrefString("mdconfig", AccountManager.getInstance().getDisplayName(), serializer.toJson(moduleKeys));
        refreshPreview();
    }

    private ModuleAdapter moduleAdapter;
    private List<String> moduleKeys = new ArrayList<>();

    /**
     * 处理子页面回退事件
     *
     * @return true为代码处理，否则交由父类处理
     */
    @Override
    public boolean isNestedActive() {
        if (openedFromMain) {
            navigateWith(SimMainFragment.class, null, false, true, false);
            return true;
        }
        return super.isNestedActive();
    }

    private class ModuleAdapter extends StableIdAdapter<ModuleViewHolder> implements ItemSwipeCallback.OnItemActionListener {

        @Override
        public void onItemSwiped(int position) {
            //不做任何处理
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            // Moves by adjacent swaps so the list matches the RecyclerView's move animation.
            // Example: moving 0→2 swaps (0,1) and then (1,2), so the dragged key lands at index 2
            // and the two keys after it shift up by one.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(moduleKeys, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(moduleKeys, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onBindViewHolder(ModuleViewHolder holder, int position) {
            ModuleInfo m = ModuleInfo.infos.get(moduleKeys.get(position));
            holder.name.setText(m.text);
            holder.icon.setImageResource(m.pressed);
        }

        @Override
        public int getItemCount() {
            return moduleKeys.size();
        }

        @Override
        public long getItemId(int position) {
            if (position > moduleKeys.size()) {
                return position;
            }
            // The id comes from the key's hashCode, so an item keeps its id as it moves between
            // positions.
            return moduleKeys.get(position).hashCode();
        }

        @Override
        public ModuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return new ModuleViewHolder(inflater.inflate(R.layout.item_module, parent, false));
        }
    }

    public static class ModuleViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        public ModuleViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.iv_icon);
            this.name = itemView.findViewById(R.id.tv_name);
        }
    }
}
