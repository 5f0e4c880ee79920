/*
 * Shows the scene icon picker: a three-column grid of nine fixed drawables, where tapping one
 * stores its index in GreenCreateScene.iconIndex and goes back to the previous screen.
 * onCreateContent inflates the layout, binds the views, then wires a grid layout manager, a
 * spacing decoration and the adapter. The decoration and the adapter both assume three columns, so
 * changing the span means changing both modulo checks and the width division as well.
 */
package com.oe.platform.android.styles.green;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.replace.GridLayoutManager;

/**
 * 场景的图标选择界面
 */
public class GreenSceneIconPic extends GreenBaseFragment {

    @BindView(R.id.iv_back)
    ImageView mIvBack;//返回

    @BindView(R.id.rv_icon_pic)
    RecyclerView mRvIconPic;//表示场景图标的recyclerView

    /**
     * Order matters: an icon's position in this array is the index handed back on tap, so
     * reordering entries changes the index sent for each icon.
     */
    private int[] iconResIds = {R.drawable.scene_icon_film, R.drawable.scene_icon_sport, R.drawable.scene_icon_music,
            R.drawable.scene_icon_drink, R.drawable.scene_icon_computer, R.drawable.scene_icon_read,
            R.drawable.scene_icon_house, R.drawable.scene_icon_pill, R.drawable.scene_icon_coffee};

    private IconAdapter iconAdapter;//场景图标的适配器

    @Override
    public LinearLayout onCreateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_icon_pic, container, false);
        // Binding must come before the listener and adapter setup below, since the annotated
        // fields stay null until they are bound.
        unbinder = bindViews(this,root);

        mIvBack.setOnClickListener(v -> {
            goBack();
        });

        iconAdapter = new IconAdapter();

        mRvIconPic.setLayoutManager(new GridLayoutManager(getActivity(),3));
        // The spacing of 2 goes straight into the offset rect, so it is in pixels, with no dp
        // conversion.
        mRvIconPic.addItemDecoration(new SpacingItemDecoration(2));
        mRvIconPic.setAdapter(iconAdapter);//调用它用来实现图标的显示
        return root;
    }

    /**
     * 选择图片栏每个图片的填充类
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        /**
         * Every item gets the spacing on its left and bottom; first-column items lose the left
         * offset so the grid starts flush. Example: positions 0, 3 and 6 get left 0, while
         * positions 1, 2 and 4 get left 2.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,RecyclerView.State state) {
            outRect.left = spacing;
            outRect.bottom = spacing;

            //针对第一列的item
            if (parent.getChildAdapterPosition(view) % 3 == 0) {
                outRect.left = 0;
            }
        }
    }

    /**
     * 持有图标ImageView的ViewHolder
     */
    private class IconViewHolder extends RecyclerView.ViewHolder {

        public IconViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * 通过recyclerView来显示图标选择
     */
    private class IconAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // The count comes straight from the fixed icon array, nine entries.
            return iconResIds.length;
        }

        /**
         * 创建显示图标的ImageView
         */
        public IconViewHolder createIconHolder(ViewGroup parent,int viewType) {
            // Creates a bare ImageView with no layout params; its size, padding and image are all
            // set at bind time.
            ImageView iv = new ImageView(getActivity());
            return new IconViewHolder(iv);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
            bindIcon((IconViewHolder) holder,position);
        }

        public void bindIcon(IconViewHolder iconHolder, final int position) {
            ImageView iv = ((ImageView) iconHolder.itemView);
            // Width is a third of the screen width minus one, and the first-column item gets that
            // pixel back; height equals width, so tiles are square. Example: a 1080 px screen
            // gives 359 for columns two and three and 360 for column one.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
            layoutParams.width = UiUtils.getScreenWidth()/3 - 1;
            if (position%3 == 0) {
                layoutParams.width = layoutParams.width + 1;
            }
            layoutParams.height = layoutParams.width;
            iv.setLayoutParams(layoutParams);

            // 30 dp of padding on every side shrinks the drawable inside the square tile.
            int padding = UiUtils.dpToPx(30.0F);
            iv.setPadding(padding, padding, padding, padding);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(iconResIds[position]);

            iconHolder.itemView.setBackgroundColor(Color.WHITE);

            // position is captured per bind, so a recycled holder's listener is replaced with its
            // new position on each rebind.
            iconHolder.itemView.setOnClickListener(v -> {
                //回传position到设置场景的界面
                GreenCreateScene.iconIndex = position;
                goBack();
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Delegates to createIconHolder; parent and viewType go unused there, since every item
            // is built the same way.
            return createIconHolder(parent, viewType);
        }
    }


    @Override
    public void onRelease() {
        super.onRelease();
    }
}
