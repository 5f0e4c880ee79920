/*
 * Shows a searchable grid of shortcut sites that the user can reorder by long-press dragging, and
 * opens any tapped site or search result in SimBrowserFragment. createContentView restores the
 * saved order list from preferences. It turns each index into an entry through siteMap and builds
 * the flat sites list, with a header item first and an end item last. It then sets up a
 * five-column grid in which the header, more and end rows span the whole width. SiteAdapter
 * renders that list, keeps sites and siteOrder in step while items are dragged, and remembers the
 * chosen search engine in preferences; the order is written back as JSON when the view is
 * destroyed.
 */
package com.oe.platform.android.styles.sim;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.GridLayoutManager;
import com.peldebex.widget.recycler.ItemSwipeCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 资讯
 */
public class InformationFragment extends TitleBarFragment {
    /**
     * Title row found in createContentView; createTitleBar dereferences it, so it must have been
     * assigned before that call.
     */
    private LinearLayout titleLayout;

    /**
     * Created with the fragment, so it and the lists it reads outlive a recreated view for as long
     * as this instance lives.
     */
    private SiteAdapter siteAdapter = new SiteAdapter();

    /**
     * Rebuilt on every createContentView; bindSite uses it to start a drag on long press.
     */
    private ItemTouchHelper itemTouchHelper;

    // 所有配置
    private ArrayList<SiteItem> sites = new ArrayList<>();
    // 当前排序
    private ArrayList<Integer> siteOrder = new ArrayList<>();
    /**
     * Fixed table from order index to site entry, filled once; key 10 is the "more" divider rather
     * than a site.
     */
    private HashMap<Integer, SiteItem> siteMap = new HashMap<>();

    /**
     * Drawable ids of the search engines; spinner position i shows engineIcons.get(i), and the
     * same index chooses the query URL in bindHeader.
     */
    private ArrayList<Integer> engineIcons = new ArrayList<>();
    /**
     * Shared for reading and writing the order list as JSON.
     */
    private Gson gson = new Gson();

    @Override
    protected ViewGroup createTitleBar() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_information, container, false);
        ImageView mIvBack = (TintImageView) layout.findViewById(R.id.iv_back);
        RecyclerView recyclerView = layout.findViewById(R.id.recycler);
        titleLayout = layout.findViewById(R.id.ll_title);

        mIvBack.setOnClickListener(v -> {
            popBackStackSafely();
        });

        // Five columns, and each site takes one span, so sites flow five per row.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 5);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Header (0), more (2) and end (3) rows take the whole row; only type 1 sites take
                // a single span.
                int type = siteAdapter.getItemViewType(i);
                if (type != 0 // header
                        && type != 2 // more
                        && type != 3) // end list
                    return 1;
                return layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(siteAdapter);

        // The saved order is a JSON array of siteMap keys; a missing or empty value leaves the
        // default empty list in place.
        String orderJson = UiUtils.getPrefString("config", "information_list", null);
        // A malformed string throws JsonParseException, which is swallowed so that the default
        // order below takes over.
        try {
            if (!TextUtils.isEmpty(orderJson))
                siteOrder = gson.fromJson(orderJson, new TypeToken<ArrayList<Integer>>() {
                }.getType());
        } catch (JsonParseException e) {
        }
        // A saved list of 28 entries predates key 28, which is appended to it. Any other saved
        // list that is not exactly 29 long, for example one with 27 or 30 entries, is discarded.
        if (siteOrder.size() == 28 && !siteOrder.contains(28)) {
            siteOrder.add(28);
        }
        if (siteOrder.size() != 29) {
            siteOrder.clear();
        }
        if (siteOrder.isEmpty()) {
            // The default order is the identity: keys 0 through 28 in ascending order.
            for (int i = 0; i < 29; i++) {
                siteOrder.add(i);
            }
        }

        // Only filled on the first view creation, since siteMap lives as long as the fragment.
        if (siteMap.isEmpty()) {
            siteMap.put(0, new SiteItem("https://www.zhihu.com/", R.drawable.zhihu, R.string.zhihu));
            siteMap.put(1, new SiteItem("https://sspai.com/", R.drawable.sspai, R.string.sspai));
            siteMap.put(2, new SiteItem("http://www.jianshu.com/", R.drawable.jianshu, R.string.jianshu));
            siteMap.put(3, new SiteItem("http://www.ifanr.com/", R.drawable.ifanr, R.string.ifanr));
            siteMap.put(4, new SiteItem("http://www.sohu.com/", R.drawable.sohu, R.string.sohu));
            siteMap.put(5, new SiteItem("http://36kr.com/", R.drawable._36kr, R.string._36kr));
            siteMap.put(6, new SiteItem("http://www.mafengwo.cn/", R.drawable.mafengwo, R.string.mafengwo));
            siteMap.put(7, new SiteItem("http://www.iqiyi.com/", R.drawable.iqiyi, R.string.iqiyi));
            siteMap.put(8, new SiteItem("http://music.baidu.com/", R.drawable.bdmusic, R.string.bdmusic));
            siteMap.put(9, new SiteItem("http://maoyan.com/", R.drawable.maoyan, R.string.maoyan));
            siteMap.put(10, new SiteItem(2)); // more
            siteMap.put(11, new SiteItem("https://www.guokr.com/", R.drawable.guokr, R.string.guokr));
            siteMap.put(12, new SiteItem("https://www.douban.com/", R.drawable.douban, R.string.douban));
            siteMap.put(13, new SiteItem("https://www.coolapk.com/apk/", R.drawable.coolapk, R.string.coolapk));
            siteMap.put(14, new SiteItem("http://www.163.com/", R.drawable._163, R.string._163));
            siteMap.put(15, new SiteItem("http://news.qq.com/", R.drawable.qqnews, R.string.qqnews));
            siteMap.put(16, new SiteItem("http://wufazhuce.com/", R.drawable.one, R.string.one));
            siteMap.put(17, new SiteItem("https://m.weibo.cn/p/102803?featurecode=H5tuiguang0623&featurecode=H5tuiguang0623&need_head_cards=1&wm=5399_0013&luicode=10000011&lfid=102803", R.drawable.weibo, R.string.weibo));
            siteMap.put(18, new SiteItem("https://m.bilibili.com/", R.drawable.bilibili, R.string.bilibili));
            siteMap.put(19, new SiteItem("https://m.youku.com/", R.drawable.youku, R.string.youku));
            siteMap.put(20, new SiteItem("https://www.douyu.com/", R.drawable.douyu, R.string.douyu));
            siteMap.put(21, new SiteItem("http://www.huya.com/", R.drawable.huya, R.string.huya));
            siteMap.put(22, new SiteItem("http://www.ximalaya.com/explore/", R.drawable.ximalaya, R.string.ximalaya));
            siteMap.put(23, new SiteItem("http://neihanshequ.com/bar/1/", R.drawable.neihan, R.string.neihan));
            siteMap.put(24, new SiteItem("http://www.zealer.com/", R.drawable.zealer, R.string.zealer));
            siteMap.put(25, new SiteItem("https://www.huxiu.com/", R.drawable.huxiu, R.string.huxiu));
            siteMap.put(26, new SiteItem("http://www.kuaidi100.com", R.drawable.kuaidi100, R.string.kuaidi100));
            siteMap.put(27, new SiteItem("http://www.moji.com/", R.drawable.moji, R.string.moji));
            siteMap.put(28, new SiteItem("http://www.xiachufang.com/", R.drawable.xiachufang, R.string.xiachufang));
        }

        // The list and the engine icons are built once per fragment instance; a recreated view
        // reuses them, which also keeps engineIcons free of duplicate entries.
        if (sites.isEmpty()) {
            engineIcons.add(R.drawable.icon_baidu);
            engineIcons.add(R.drawable.icon_sogou);
            engineIcons.add(R.drawable.icon_bing);

            // The header always sits at position 0; onBindViewHolder and onItemMoved both rely on
            // that.
            sites.add(new SiteItem(0));
            for (Integer i : siteOrder) {
                SiteItem item = siteMap.get(i);
                // Keys with no siteMap entry are skipped, so in that case sites holds fewer than
                // siteOrder.size() + 2 items.
                if (item != null)
                    sites.add(item);
            }
            sites.add(new SiteItem(3)); // end list
            // The adapter was attached while the list was still empty, so it must be told the list
            // is now filled.
            siteAdapter.notifyDataSetChanged();
        }

        // The callback is given the adapter, which implements its OnItemActionListener, so drags
        // and swipes reach onItemMoved and onItemSwiped.
        itemTouchHelper = new ItemTouchHelper(new ItemSwipeCallback(siteAdapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        return layout;
    }

    @Override
    public void onViewDestroyedHook() {
        // Persists the current order under the same key that createContentView reads, so a
        // rearranged grid comes back in that order next time.
        UiUtils.putPrefString("config", "information_list", gson.toJson(siteOrder));
        super.onViewDestroyedHook();
    }

    /**
     * Adapter over sites, whose view types come straight from SiteItem.type; it is also the drag
     * listener, so reordering updates both lists.
     */
    private class SiteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSwipeCallback.OnItemActionListener {
        private EngineAdapter engineAdapter = new EngineAdapter();
        /**
         * Saved engine index, 0 when nothing is stored; it is read once, when the adapter is
         * created.
         */
        private int searchEngine = UiUtils.getPrefInt("config", "searchEngine", 0);

        /**
         * The spinner picks the engine, updates the icon beside it and stores the index; the
         * search button builds a query URL for that engine.
         */
        private void bindHeader(final HeaderViewHolder header) {
            header.engineSpinner.setAdapter(engineAdapter);
            header.engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    header.engineIcon.setImageResource(engineIcons.get(i));
                    searchEngine = i;
                    // Stored immediately, so the next adapter starts with this engine.
                    UiUtils.putPrefInt("config", "searchEngine", searchEngine);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // ignore
                }
            });
            // Restores the saved engine as the spinner's selection.
            header.engineSpinner.setSelection(searchEngine);
            header.searchButton.setOnClickListener(v -> {
                String searchText = header.keywordInput.getText().toString();
                // Empty input only shows a toast; nothing is opened.
                if (TextUtils.isEmpty(searchText)) {
                    showToastRes(R.string.input_cannot_be_empty);
                    return;
                }
                // Encoding keeps spaces, ampersands and non-ASCII characters from breaking the
                // query parameter.
                searchText = Uri.encode(searchText);
                String keyword;
                // Indices 1 and 2 pick their own engines; 0 and any other value fall back to the
                // default engine.
                switch (searchEngine) {
                    case 1:
                        keyword = "https://www.sogou.com/web?query=" + searchText;
                        break;
                    case 2:
                        keyword = "https://cn.bing.com/search?q=" + searchText;
                        break;
                    default:
                        keyword = "https://m.baidu.com/s?wd=" + searchText;
                        break;
                }
                openUrl(keyword);
            });
        }

        /**
         * Every site and every search opens inside SimBrowserFragment, which receives the address
         * under the key "url".
         */
        private void openUrl(String url) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            navigateTo(SimBrowserFragment.class, bundle);
        }

        /**
         * Fills a site cell from sites at the same adapter position.
         */
        private void bindSite(SiteViewHolder normal, int position) {
            final SiteItem site = sites.get(position);

            normal.icon.setImageResource(site.iconRes);
            normal.icon.setImageResource(site.iconRes);
            normal.nameView.setText(site.nameRes);
            // A tap plays the zoom animation on the cell, then opens the site's address.
            normal.itemView.setOnClickListener(v -> {
                UiUtils.zoomView(v);
                openUrl(site.url);
            });
            // A long press starts a drag on this holder; returning true consumes the event, so no
            // click follows.
            normal.itemView.setOnLongClickListener(v -> {
                itemTouchHelper.startDrag(normal);
                return true;
            });
        }

        /**
         * Worked example: moving from 2 to 4 swaps sites 2↔3 then 3↔4, and siteOrder 1↔2 then 2↔3,
         * bubbling the item one step at a time so every other item keeps its relative order. With
         * 31 items, only positions 1 to 29 pass the guard.
         */
        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            // the header and the end item cannot be moved; siteOrder is offset by one because of the header
            if (toPosition > 0 && toPosition < getItemCount() - 1 && fromPosition > 0 && fromPosition < getItemCount() - 1) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(sites, i, i + 1);
                        Collections.swap(siteOrder, i - 1, i);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(sites, i, i - 1);
                        Collections.swap(siteOrder, i - 1, i - 2);
                    }
                }
                // Reported only when the swaps happened; a move rejected by the guard changes
                // nothing.
                notifyItemMoved(fromPosition, toPosition);
            }
        }

        /**
         * Swipes remove nothing, so the list always keeps its size.
         */
        @Override
        public void onItemSwiped(int position) {
            // ignore
        }

        @Override
        public int getItemCount() {
            return sites.size();
        }

        /**
         * The view type is the SiteItem type (0 header, 1 site, 2 more, 3 end), which the span
         * lookup also reads.
         */
        @Override
        public int getItemViewType(int position) {
            return sites.get(position).type;
        }

        /**
         * The more and end rows are fixed text views fully set up in onCreateViewHolder, so they
         * need no binding.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (position == 0) bindHeader((HeaderViewHolder) viewHolder);
            else if (viewHolder instanceof MoreViewHolder) {
                // do nothing
            } else bindSite((SiteViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            RecyclerView.ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(getContext());

            switch (type) {
                case 0:
                    viewHolder = new HeaderViewHolder(inflater.inflate(R.layout.header_information, viewGroup, false));
                    break;
                case 2:
                case 3:
                    TextView textView = new TextView(getContext());
                    // A width of -1 is MATCH_PARENT; the end row is 44dp tall and the more row
                    // 80dp.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, UiUtils.dpToPx(type == 3 ? 44f : 80f));
                    textView.setLayoutParams(params);
                    textView.setTextColor(getColorCompat(R.color.subTextColor));
                    if (type == 3) {
                        textView.setGravity(Gravity.CENTER);
                        textView.setText(R.string.no_more_sites);
                    } else {
                        // The more label sits at the lower left, with 22dp side padding and 12dp
                        // bottom padding.
                        textView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                        textView.setText(R.string.more);
                        int hp = UiUtils.dpToPx(22f);
                        textView.setPadding(hp, 0, hp, UiUtils.dpToPx(12f));
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    viewHolder = new MoreViewHolder(textView);
                    break;
                // Type 1, and any type not handled above, becomes a site cell.
                default:
                    viewHolder = new SiteViewHolder(inflater.inflate(R.layout.item_information_site, viewGroup, false));
                    break;
            }
            return viewHolder;
        }

        /**
         * Spinner adapter that shows each engine as an icon only; positions map one to one onto
         * engineIcons.
         */
        private class EngineAdapter extends BaseAdapter {
            private int iconPadding = UiUtils.dpToPx(8f);

            @Override
            public int getCount() {
                return engineIcons.size();
            }

            @Override
            public Object getItem(int position) {
                return engineIcons.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int pos, View view, ViewGroup parent) {
                // Reuses the recycled view when one is given, otherwise creates a plain ImageView;
                // padding is 8dp on every side.
                if (view == null) view = new ImageView(getContext());
                int hp = iconPadding;
                view.setPadding(hp, hp, hp, hp);
                ((ImageView) view).setImageResource(engineIcons.get(pos));
                return view;
            }
        }
    }

    /**
     * Holds the icon and name views of one site cell.
     */
    private class SiteViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameView;

        public SiteViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_icon);
            nameView = itemView.findViewById(R.id.tv_name);
        }
    }

    /**
     * Views of the search header, wired up in bindHeader.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        Spinner engineSpinner;
        ImageView engineIcon;
        EditText keywordInput;
        ImageView searchButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            engineSpinner = itemView.findViewById(R.id.sp_engine);
            engineIcon = itemView.findViewById(R.id.iv_engine);
            keywordInput = itemView.findViewById(R.id.et_key_word);
            searchButton = itemView.findViewById(R.id.iv_search);
        }
    }

    /**
     * Wraps the plain TextView built for the more and end rows; its text is fixed at creation.
     */
    private class MoreViewHolder extends RecyclerView.ViewHolder {
        public MoreViewHolder(View itemView) {
            super(itemView);
            TextView textView = (TextView) itemView;
        }
    }

    /**
     * One row of sites: type 0 is the header, 1 a site, 2 the more divider, 3 the end; only sites
     * carry url, icon and name.
     */
    private class SiteItem {
        public int type;
        public String url;
        public int iconRes;
        public int nameRes;

        /**
         * For non-site rows: url stays null and both resource ids stay 0.
         */
        public SiteItem(int type) {
            this.type = type;
        }

        /**
         * Site entries are always type 1.
         */
        public SiteItem(String url, int iconRes, int nameRes) {
            this.url = url;
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            type = 1;
        }
    }
}
