/*
 * Keeps a list of entities sorted by lowercased pinyin and can mix in one title item for each
 * starting letter, with '#' grouping pinyin that does not start with an ASCII letter. setEntities
 * copies the input, derives the title set, adds the titles if shown, builds the comparator and
 * sorts. showTitles and removeTitles later add or drop that same set. Titles use view type 0 and
 * go to the title create and bind hooks; everything else goes to the entity hooks. Clicks travel
 * from the item view, through a weak view-to-holder map, to the entity at the holder's position
 * and on to the click listener.
 */
package com.peldebex.widget.recycler;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

/**
 * 按照拼音的首字母排列实体，并为首字母相同的实体分配一个标签
 */

public abstract class PinyinSortAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements View.OnClickListener {

    private static final String TAG = PinyinSortAdapter.class.getSimpleName();

    /**
     * Entries are removed when their holder is recycled, so views the RecyclerView drops leave the map.
     */
    private WeakHashMap<View, VH> viewHolderMap = new WeakHashMap<>();

    /**
     * Display order: data entities plus, while titles are shown, the title items, all sorted
     * together.
     */
    public final ArrayList<PinyinEntity> entities = new ArrayList<>();
    /**
     * A HashSet of TitleEntity, whose equality ignores case, so pinyin starting with "Z" and with
     * "z" yields one title.
     */
    public final HashSet<TitleEntity> titles = new HashSet<>();

    /**
     * Starts as a no-op so onClick can call it before any listener is set; passing null to
     * setOnItemClickListener makes clicks throw.
     */
    private OnItemClickListener listener = (OnItemClickListener) (entity, position) -> {
    };

    /**
     * False at construction, so the setEntities call from the constructor adds no titles.
     */
    private boolean titlesShown = false;

    /**
     * Rebuilt by every setEntities call and reused by showTitles; the constructor guarantees it is
     * set before showTitles can run.
     */
    private Comparator<PinyinEntity> sortComparator;

    public PinyinSortAdapter(List<? extends PinyinEntity> entities) {
        if (entities == null) {
            throw new NullPointerException("entities == null!");
        }
        setEntities(entities);
    }

    /**
     * 是否在[a-zA-Z]之间
     *
     * @param c 字符
     */
    private boolean isLetter(char c) {
        return ('a' <= c && 'z' >= c) || ('A' <= c && 'Z' >= c);
    }

    /**
     * @see List#indexOf(Object)
     */
    public int indexOfEntity(PinyinEntity entity) {
        return entities.indexOf(entity);
    }

    /**
     * 子类如果需要和不同view有区别则需要重写这个方法
     *
     * @param entity  当前的实体类
     * @param viewPos 当前实体的索引位置
     * @return 可以取不同的值
     */
    public int getEntityViewType(PinyinEntity entity, int viewPos) {
        // Must not return 0, which onCreateViewHolder reserves for titles.
        return 1;
    }

    /**
     * @param title 标题名称
     * @return 在{@link #entities}中的位置
     * @see List#indexOf(Object)
     */
    public int indexOfTitle(String title) {
        // Relies on TitleEntity's case-insensitive equality, so indexOfTitle("a") finds title "A";
        // gives -1 while titles are hidden.
        TitleEntity entity = new TitleEntity(title);
        return entities.indexOf(entity);
    }

    @Override
    public final int getItemCount() {
        return entities.size();
    }

    @Override
    public int getItemViewType(int position) {
        PinyinEntity entity = entities.get(position);
        if (entity instanceof TitleEntity) {
            return 0;
        }
        return getEntityViewType(entity, position);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        PinyinEntity entity = entities.get(position);
        // A recycled view is put again with its current holder, so the map always points at the
        // holder last bound to that view.
        viewHolderMap.put(holder.itemView, holder);
        holder.itemView.setOnClickListener(this);
        if (entity instanceof TitleEntity) {
            onBindTitleViewHolder(holder, (TitleEntity) entity, position);
        } else {
            onBindEntityViewHolder(holder, entity, position);
        }
    }

    @Override
    public final void onClick(View view) {
        VH holder = viewHolderMap.get(view);
        if (holder == null) {
            return;
        }
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        PinyinEntity clickedEntity = entities.get(position);
        listener.onItemClick(clickedEntity, position);
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
        viewHolderMap.remove(holder.itemView);
    }

    /**
     * 设置item的点击事件回调。
     */
    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    /**
     * 类型为0时是标签
     *
     * @see #getItemViewType(int)
     */
    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return onCreateTitleViewHolder(parent, viewType);
        }
        return onCreateEntityViewHolder(parent, viewType);
    }

    /**
     * 当一个实体为 {@link TitleEntity}时调用
     *
     * @see #onCreateViewHolder(ViewGroup, int)
     */
    public abstract VH onCreateTitleViewHolder(ViewGroup parent, int viewType);

    /**
     * 当一个实体不是 {@link TitleEntity}时调用
     *
     * @see #onCreateViewHolder(ViewGroup, int)
     */
    public abstract VH onCreateEntityViewHolder(ViewGroup parent, int viewType);

    /**
     * 是否是标签
     */
    public boolean isTitle(int position) {
        // Out-of-range positions give false instead of throwing.
        if (position < 0 || position >= entities.size()) {
            return false;
        }
        return entities.get(position) instanceof TitleEntity;
    }

    /**
     * @see #onBindViewHolder
     */
    public void onBindTitleViewHolder(VH holder, TitleEntity entity, int position) {
    }

    /**
     * @see #onBindViewHolder
     */
    public void onBindEntityViewHolder(VH holder, PinyinEntity entity, int position) {
    }

    /**
     * 设置实体，重新生成标签并排序，然后调用 notifyDataSetChanged()
     */
    public void setEntities(List<? extends PinyinEntity> entities) {
        if (entities == null) {
            throw new NullPointerException("entities == null!");
        }
        this.entities.clear();
        this.entities.addAll(entities);
        this.titles.clear();
        for (PinyinEntity entity : entities) {
            String pinyin = entity.getPinyin();
            // TextUtils.isEmpty also covers null, so entities without pinyin add no title.
            if (TextUtils.isEmpty(pinyin)) {
                continue;
            }
            char start = pinyin.charAt(0);
            // "zhang" gives title "z", "Zhang" gives "Z" and "1abc" gives "#"; the original case
            // is kept, but equal titles collapse in the set.
            char title = isLetter(start) ? start : '#';
            titles.add(new TitleEntity("" + title));
        }
        if (titlesShown) {
            this.entities.addAll(titles);
        }
        // Letter-initial pinyin always sorts before the rest. Among letters, a title such as "z"
        // precedes "zhang" because a shorter prefix compares lower. Among non-letters, the '#'
        // title is forced ahead of every other item, and the remaining items compare as strings.
        sortComparator = (Comparator<PinyinEntity>) (e1, e2) -> {
            String pinyin1 = TextUtils.isEmpty(e1.getPinyin()) ? "" : e1.getPinyin().toLowerCase();
            String pinyin2 = TextUtils.isEmpty(e2.getPinyin()) ? "" : e2.getPinyin().toLowerCase();
            char pinyin1c = pinyin1.isEmpty() ? '#' : pinyin1.charAt(0);
            char pinyin2c = pinyin2.isEmpty() ? '#' : pinyin2.charAt(0);
            if (isLetter(pinyin1c) && isLetter(pinyin2c)) {// 都在[a-z]之间就按照字母排序
                return pinyin1.compareTo(pinyin2);
            } else if (isLetter(pinyin1c) && !isLetter(pinyin2c)) {// a在[a-z]之间而b不在[a-z]之间则a在前
                return -1;
            } else if (!isLetter(pinyin1c) && isLetter(pinyin2c)) {// b在[a-z]之间而a不在[a-z]之间则b在前
                return 1;
            } else if (pinyin1c == '#' && e1 instanceof TitleEntity) {// 显式拦截#
                return -1;
            } else if (pinyin2c == '#' && e2 instanceof TitleEntity) {// 显式拦截#
                return 1;
            }
            return pinyin1.compareTo(pinyin2);
        };
        Collections.sort(this.entities, sortComparator);
        notifyDataSetChanged();
    }

    /**
     * 显示标签。
     */
    public void showTitles() {
        titlesShown = true;
        // Removing first keeps a second showTitles call from adding duplicate titles.
        entities.removeAll(titles);
        entities.addAll(titles);
        Collections.sort(entities, sortComparator);
        notifyDataSetChanged();
    }

    /**
     * 隐藏标签。
     */
    public void removeTitles() {
        titlesShown = false;
        // No re-sort is needed, since removal keeps the remaining order.
        entities.removeAll(titles);
        notifyDataSetChanged();
    }

    /**
     * 设置item的点击回调
     */
    public interface OnItemClickListener {
        /**
         * @param clickedEntity 被点击的实体类
         * @param position      被点击的实体类的位置
         */
        void onItemClick(PinyinEntity clickedEntity, int position);
    }

    /**
     * Title item whose equality, hash and pinyin all use the lowercased title, so it compares and
     * sorts alongside lowercased entity pinyin.
     */
    public static final class TitleEntity implements PinyinEntity {

        public final String title;

        public TitleEntity(String title) {
            this.title = title;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            Class<?> cls = obj.getClass();
            // Requires an exact class match, so no other PinyinEntity ever equals a title.
            if (TitleEntity.class != cls) {
                return false;
            }
            TitleEntity target = (TitleEntity) obj;
            return title.toLowerCase().equals(target.title.toLowerCase());
        }

        @Override
        public int hashCode() {
            return title.toLowerCase().hashCode();
        }

        @Override
        public String getPinyin() {
            return title.toLowerCase();
        }

    }

}
