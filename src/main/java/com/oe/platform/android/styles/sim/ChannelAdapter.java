/*
 * Adapts a list of channels into channel cards followed by one trailing add item. Each card shows
 * a logo looked up by channel name in the shared CHANNEL_LOGOS map, the name, and the channel
 * number or a not set text. Taps on either kind of item reach the listener with the position
 * captured at bind time, passing the channel for a card and null for the add item.
 */
package com.oe.platform.android.styles.sim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;

import java.util.List;
import java.util.TreeMap;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public static final Companion Companion = new Companion();

  /**
   * Type 1 marks the trailing add item; channelViewType keeps its default 0, so the two types
   * differ.
   */
  private final int addViewType;
  private int channelViewType;
  private final OnItemActionListener listener;

  private Context context;
  /**
   * The caller's list is held, not copied, so its changes appear here once the RecyclerView is
   * notified; the adapter never changes it.
   */
  private List<Channel> channels;
  /**
   * Maps a channel's display name to its logo drawable; names without an entry fall back to a
   * generic logo at bind time.
   */
  private static final TreeMap<String, Integer> CHANNEL_LOGOS = new TreeMap<>();

  /**
   * @param onClick 接口回调，点击添加电视台时传入的频道为 null
   */
  public ChannelAdapter(Context ctx, List<Channel> channels, OnItemActionListener onClick) {
    this.context = ctx;
    this.channels = channels;
    this.listener = onClick;
    addViewType = 1;
  }

  public final OnItemActionListener getListener() {
    return listener;
  }

  @Override
  public int getItemCount() {
    // One extra slot for the add item, so an empty list still yields 1.
    return channels.size() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    // Example: with 3 channels the count is 4, so position 3 is the add item and positions 0 to 2
    // are cards.
    return position == getItemCount() - 1 ? addViewType : channelViewType;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    if (getItemViewType(position) == addViewType) {
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The null channel is how the listener tells the add item apart from a card.
            listener.onItemSelected(position, null);
        }
      });
    } else if (position < channels.size()) {
      SimCardViewHolder h = (SimCardViewHolder) holder;
      final Channel channel = channels.get(position);

      // The map is read twice; a name with no entry gives null and the generic anytv logo is used
      // instead.
      h.getIcon().setImageResource(
          CHANNEL_LOGOS.get(channel.getName()) == null ? R.drawable.logo_anytv : CHANNEL_LOGOS.get(channel.getName()));
      h.getName().setText(channel.getName());
      // Integer.MAX_VALUE or a negative number stands for no number: a channel of 5 is shown as 5,
      // while those show the not set string, each placed into the channel_number format.
      h.getNumber().setText(UiUtils.formatString(R.string.channel_number,
          channel.getChannel() >= 0 && channel.getChannel() < Integer.MAX_VALUE ? String.valueOf(channel.getChannel()) : UiUtils.getStringRes(R.string.not_set)));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onItemSelected(position, channel);
        }
      });
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(context);
    // Any other type, which in practice is only the add type, gets the add layout.
    if (viewType == channelViewType) {
      return new SimCardViewHolder(inflater.inflate(R.layout.item_channel, parent, false));
    }
    return new ItemViewHolder(inflater.inflate(R.layout.item_add_channel, parent, false));
  }

  public static final class Companion {
    private Companion() {}

    /**
     * Returns the shared map itself, so callers see and can change the same entries the adapter
     * uses.
     */
    public static TreeMap<String, Integer> getChannelLogos() {
      return CHANNEL_LOGOS;
    }
  }

  static {
    // Keys are the strings UiUtils.getStringRes returns when the class is first initialized and
    // are never recomputed, so a channel name must match that text exactly to get its logo.
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.zhejiangtv), R.drawable.logo_zhejiangtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.guangdongtv), R.drawable.logo_guangdongtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.hunantv), R.drawable.logo_hunantv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv1), R.drawable.logo_cctv1);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv2), R.drawable.logo_cctv2);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv3), R.drawable.logo_cctv3);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv4), R.drawable.logo_cctv4);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv5), R.drawable.logo_cctv5);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv6), R.drawable.logo_cctv6);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv7), R.drawable.logo_cctv7);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv8), R.drawable.logo_cctv8);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv9), R.drawable.logo_cctv9);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv10), R.drawable.logo_cctv10);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv11), R.drawable.logo_cctv11);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv12), R.drawable.logo_cctv12);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.cctv13), R.drawable.logo_cctv13);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.anhuitv), R.drawable.logo_anhuitv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.dongfangtv), R.drawable.logo_dongfangtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.chongqingtv), R.drawable.logo_chongqingtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.dongnantv), R.drawable.logo_dongnantv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.fenghuangtv), R.drawable.logo_fenghuangtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.gansutv), R.drawable.logo_gansutv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.guangxitv), R.drawable.logo_guangxitv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.guizhoutv), R.drawable.logo_guizhoutv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.hubeitv), R.drawable.logo_hubeitv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.hebeitv), R.drawable.logo_hebeitv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.heilongjinagtv), R.drawable.logo_heilongjiangtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.henantv), R.drawable.logo_henantv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.jiangsutv), R.drawable.logo_jiangsutv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.jiangxitv), R.drawable.logo_jiangxitv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.jilintv), R.drawable.logo_jilintv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.liaoningtv), R.drawable.logo_liaoningtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.neimengtv), R.drawable.logo_neimengtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.ningxiatv), R.drawable.logo_ningxiatv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.shandongtv), R.drawable.logo_shandongtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.shanxitv), R.drawable.logo_shanxitv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.shanxitv_), R.drawable.logo_shanxitaitv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.shenzhentv), R.drawable.logo_shenzhentv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.sichuantv), R.drawable.logo_sichuantv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.tianjintv), R.drawable.logo_tianjingtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.tvb), R.drawable.logo_xianggangtv);
    CHANNEL_LOGOS.put(UiUtils.getStringRes(R.string.yunnantv), R.drawable.logo_yunnantv);
  }
}
