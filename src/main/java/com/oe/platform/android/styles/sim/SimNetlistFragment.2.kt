/*
 * Shows the account's networks in a tabbed pager: an "all" tab, one tab per non-empty custom
 * label, and a trailing tab for device records when any exist. onShow2 reads the network map and
 * configs on a background task, then copies them into the fragment's lists on the main thread and
 * calls buildLabelGroups, which rebuilds the groups and installs a fresh PageAdapter. Each page is
 * a PageHolder whose RecyclerView switches between a linear adapter and a three-column grid
 * adapter, following the fragment-wide expanded flag. Item clicks go through handleItemClick-style
 * listeners, and a QR scanner controller joins shared networks and reloads the list.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.account.AccountManager
import com.google.android.material.tabs.TabLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.util.QrShareJoinController
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.TintedProgressDialog
import com.peldebex.widget.dialog.EditTextDialog
import com.ws.up.frame.CoreData
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkSharing
import com.ws.utils.ErrorCodes
import com.ws.utils.L

class SimNetlistFragment : TitleBarFragment() {

    private val tag = SimNetlistFragment::class.java.simpleName
    private lateinit var scanner: QrShareJoinController
    private var progressDialog: ProgressDialog? = null

    /**
     * Device records shown in the trailing tab; the page holders and adapters receive this same
     * list object, not a copy.
     */
    private val configs = ArrayList<NetworkConfig.DeviceRecord>()
    /**
     * Accessed under synchronized(networks) both when it is replaced in onShow2 and when it is
     * read in buildLabelGroups.
     */
    private val networks = ArrayList<GlobalNetwork>()
    /**
     * labels is rebuilt from labelGroups in the same order, so index i in both lists names the
     * same tab.
     */
    private val labelGroups = ArrayList<LabelGroup>()
    private val labels = ArrayList<String>()
    /**
     * True means linear mode. New PageHolders read it in their init block, so pages created later
     * match the current mode.
     */
    private var expanded = true

    /**
     * Builds the "all" group first, then one group per distinct non-empty label. For example,
     * network A with roles [x, y] and network B with [x] give all(A, B), x(A, B) and y(A). An
     * exception is printed and swallowed, so any groups built before it remain. The method ends by
     * installing a new PageAdapter, so every page is recreated rather than updated.
     */
    private fun buildLabelGroups() {
        labelGroups.clear()
        // Copied so the "all" group is not affected when onShow2 clears and refills networks.
        val all = ArrayList(networks)
        labelGroups.add(LabelGroup(getString(R.string.all), all))
        try { synchronized(networks) { networks.forEach {
            val nets = it.customRoles
            L.dbTag(tag, "Labels of network ${it.networkName}: ${nets.contentToString()}")
            nets.forEach { label ->
                if (!TextUtils.isEmpty(label)) {
                    val group = LabelGroup(label, ArrayList())
                    // LabelGroup equality uses only the label, so contains and indexOf find the
                    // existing group even though this one is new. A network listing the same label
                    // twice is added only once.
                    if (!labelGroups.contains(group)) { group.networks.add(it); labelGroups.add(group) }
                    else labelGroups[labelGroups.indexOf(group)].networks.run { if (!contains(it)) add(it) }
                }
            }
        } } }
        catch (e: Throwable) { e.printStackTrace() }
        labels.clear(); labelGroups.forEach { labels.add(it.label) }
        L.dbTag(tag, "Label list: $labels")
        // Skipped when the fragment has no activity.
        getActivity()?.also { requireView().findViewById<ViewPager>(ViewIds.pager).adapter = PageAdapter(it) }
    }

    /**
     * Casts the pager's adapter to PageAdapter, so it relies on onContentViewCreated or
     * buildLabelGroups having set one.
     */
    private fun refreshPager() = requireView().findViewById<ViewPager>(ViewIds.pager).adapter.run { (this as PageAdapter).refreshPages() }

    /**
     * config tells the listener whether data is a DeviceRecord (true) or a GlobalNetwork (false).
     */
    private fun setItemClick(holder: RecyclerView.ViewHolder, config: Boolean, data: Any?) { holder.itemView.setOnClickListener(ShowNetworkDialogListener(this, data, config)) }

    /**
     * One progress dialog is created lazily and reused across uploads. It is made non-cancelable
     * so the user waits for UploadNetworkCallback, which receives the fragment, the caller's
     * callback and the record. Nothing in this method dismisses it.
     */
    private fun uploadNetworkConfig(config: NetworkConfig.DeviceRecord, callback: ProcCodes.ResultCallback<GlobalNetwork>) {
        if (progressDialog == null) progressDialog = TintedProgressDialog(getActivity())
        progressDialog!!.setMessage(UiUtils.getStringRes(R.string.uploading_network)); progressDialog!!.setCancelable(false); progressDialog!!.show()
        CoreData.instance.networkManager.uploadNetwork(config.networkId, UploadNetworkCallback(this, callback, config))
    }

    /**
     * The dialog's fields are wired in the show listener because its inflated views exist only
     * once it is shown. create is true with a null network for a new network, and false with the
     * network to edit.
     */
    private fun showNetworkDialog(create: Boolean, network: GlobalNetwork?) {
        getActivity()?.also {
            val dialog = AlertDialog.Builder(it).setView(R.layout.dialog_create_network).create()
            dialog.setOnShowListener(NetworkEditDialogShowListener(this, dialog, network, it, create))
            dialog.show()
        }
    }

    /**
     * Steps run in order. The admin permission check comes first. A special account then gets a
     * login prompt. A GlobalNetwork is shared only when isSelfManager is true, otherwise a toast
     * is shown. Any other value is cast to DeviceRecord without a check and uploaded.
     */
    private fun handleItemClick(network: Any?) {
        if (!SdkUtil.checkAdminPermission(true)) return
        val account = AccountManager.getInstance()
        // When the account's user id equals this fixed id, a message dialog with its edit field
        // hidden is shown, and button index 1 opens SimLoginFragment.
        if ("00000000-7F00-0000-0000-000100000000" == account.userId) {
            getActivity()?.also {
                val dialog = EditTextDialog(it)
                val message = UiUtils.getStringRes(R.string.need_login)
                dialog.setMessage(message)
                dialog.setButtonListener { dialog, which -> dialog.dismiss(); if (which == 1) openFragment(SimLoginFragment::class.java) }
                dialog.setEditVisible(false)
                dialog.showDialog()
                // Returns from handleItemClick itself, not just from the also block.
                return
            }
        } else if (network is GlobalNetwork) {
            if (network.isSelfManager) SdkUtil.shareNetwork(network)
            else { UiUtils.showToastWithDuration(UiUtils.getStringRes(R.string.not_admin), 1); return }
        } else uploadNetworkConfig(network as NetworkConfig.DeviceRecord, SyncNetworkCallback(network))
    }

    private fun editNetwork(network: GlobalNetwork) { showNetworkDialog(false, network) }
    /**
     * Stores the mode for pages created later and applies it to every live page through pageMap.
     */
    private fun setContentVisible(visible: Boolean) {
        expanded = visible
        requireView().findViewById<ViewPager>(ViewIds.pager).adapter.run { (this as PageAdapter).pageMap.forEach { it.key.setLinearMode(visible) } }
    }

    /**
     * Marks the title layout with a true tag before handing it to the base class as the title bar.
     */
    override fun createTitleBar(): ViewGroup { requireView().findViewById<RelativeLayout>(ViewIds.rlTitle).setTag(true); return requireView().findViewById(ViewIds.rlTitle) }
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout = inflater.inflate(R.layout.frag_sim_netlist, container, false) as LinearLayout

    override fun onContentViewCreated(contentView: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)
        requireView().findViewById<TintImageView>(ViewIds.ivBack) .setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) { popBackStackSafely() } })
        requireView().findViewById<TintImageView>(ViewIds.ivScan) .setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) { SdkUtil   .openCameraScanner(this@SimNetlistFragment, SimLoginFragment::class.java) } })
        requireView().findViewById<TintImageView>(ViewIds.ivAdd)  .setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) { showNetworkDialog(true, null) } })

        // Both rotations pivot on the icon's centre. fillAfter keeps the end angle, so the arrow
        // stays flipped after the 200 ms animation.
        val downAnim = RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        val upAnim   = RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        downAnim.fillAfter = true; downAnim.duration = 200L
        upAnim  .fillAfter = true; upAnim  .duration = 200L
        requireView().findViewById<ImageView>(ViewIds.ivDown).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                requireView().findViewById<ImageView>(ViewIds.ivDown).clearAnimation()
                var visiable = View.GONE
                // isSelected holds the toggle state. When selected, the place row is hidden;
                // otherwise it is shown. The flag is flipped at the end of the click.
                if (requireView().findViewById<ImageView>(ViewIds.ivDown).isSelected) { requireView().findViewById<ImageView>(ViewIds.ivDown).startAnimation(downAnim); visiable = View.GONE }
                else                                                                  { requireView().findViewById<ImageView>(ViewIds.ivDown).startAnimation(upAnim  ); visiable = View.VISIBLE }
                requireView().findViewById<TextView>(ViewIds.tvAll).visibility    = visiable
                requireView().findViewById<LinearLayout>(ViewIds.llPlace).visibility = visiable
                requireView().findViewById<ImageView>(ViewIds.ivDown).isSelected = !requireView().findViewById<ImageView>(ViewIds.ivDown).isSelected
            }
        })

        // scanner is only assigned when an activity is present, and onViewDestroyedHook uses it
        // later.
        getActivity()?.also {
            // Every scan result reloads the list. On success, the network is looked up by netId on
            // a worker after 3000 ms, with another reload. If the network is found, a toast is
            // shown and the list reloads again 5000 ms later. The !! assumes a shared network
            // always comes with a success code.
            scanner = QrShareJoinController(it, object : ProcCodes.ResultCallback<NetworkSharing.SharedNetwork> {
                override fun onResult(code: Int, reason: String?, shared: NetworkSharing.SharedNetwork?) {
                    onShow2()
                    L.dbTag(tag, "Get shared network: { code: $code, reason: $reason, network: $shared}")
                    if (code == ProcCodes.SUCC) postDelayedOnWorker(object: Runnable { override fun run() {
                        val network = CoreData.instance.networkManager.findNetwork(shared!!.netId)
                        onShow2()
                        if (network != null) {
                            UiUtils.showToastWithDuration(getString(R.string.get_share_net_success), 1)
                            UiUtils.runDelayed(object : Runnable { override fun run() { onShow2() } }, 5000L)
                        }
                    } }, 3000L)
                    else if (code == ErrorCodes.ManagementCodes.userIdExists) onShow2()
                }
            })
            // The adapter must be set before setupWithViewPager, because the tabs take their
            // titles from getPageTitle.
            requireView().findViewById<ViewPager>(ViewIds.pager).adapter = PageAdapter(it)
            requireView().findViewById<TabLayout>(ViewIds.tabLayout).setSelectedTabIndicatorColor(ThemeColors.getThemeMode())
            requireView().findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(requireView().findViewById(ViewIds.pager))
            requireView().findViewById<TabLayout>(ViewIds.tabLayout)?.tabMode = TabLayout.MODE_SCROLLABLE
            // Loads the data, and keeps the scanner listening until onViewDestroyedHook turns it
            // off.
            onShow2(); scanner.setListening(true)
        }
    }

    /**
     * Results with this request code go to the scanner and count as handled; all other results go
     * to the base class.
     */
    override fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        if (requestCode == 49374) { scanner.handleActivityResult(requestCode, resultCode, data); true }
        else super.dispatchActivityResult(requestCode, resultCode, data)

    /**
     * The data is read off the main thread. A null or empty network map gives an empty list.
     * Configs are looked up only when the session user differs from UniId.STAMP_ID; otherwise they
     * stay null and the configs list ends up empty. postIfAlive applies the result only while the
     * fragment is alive.
     */
    override fun onShow2() {
        cancelBackgroundTask(object : Runnable { override fun run() {
            var newNetworks = ArrayList<GlobalNetwork>()
            CoreData.instance.networkManager.networkMap?.values?.also { if (it.isNotEmpty()) newNetworks = ArrayList(it) }
            var newConfig: List<NetworkConfig.DeviceRecord>? = null
            if (UniId.STAMP_ID != CoreData.instance.session.userId) newConfig = CoreData.instance.networkManager.findConfigs(UniId.STAMP_ID)
            val confirm = newConfig
            postIfAlive(object : Runnable {
                override fun run() {
                    // Synchronized on the same list that buildLabelGroups locks while it iterates.
                    synchronized(networks) { networks.clear(); networks.addAll(newNetworks) }
                    configs .clear(); confirm?.also { if (it.isNotEmpty()) configs .addAll(it) }
                    L.dbTag(tag, "Update configs......")
                    buildLabelGroups()
                }
            })
        } })
    }

    override fun onViewDestroyedHook() { super.onViewDestroyedHook(); scanner.setListening(false) }

    /**
     * The tip click is bound again on every resume. The dialog's content is wired in
     * CopyViewShowListener after show, when its views exist.
     */
    override fun onResumed() {
        super.onResumed()
        contentLayout.findViewById<View>(R.id.llTip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                getContext()?.also { AlertDialog.Builder(it).setView(R.layout.dialog_network_tip).create().apply {
                    setOnShowListener(CopyViewShowListener(this))
                    show()
                } }
            }
        })
    }

    /**
     * A page's lists are the same objects as a label group's list or the fragment's configs, and
     * they are passed on to both adapters. A page shows either networks or configs, never both.
     */
    inner class PageHolder(val rootView: View, val activity: Activity) {
        private var networks = ArrayList<GlobalNetwork>()
        private var configs = ArrayList<NetworkConfig.DeviceRecord>()
        val accountText: TextView = rootView.findViewById(ViewIds.tvAccount)
        val recycler: RecyclerView = rootView.findViewById(ViewIds.recycler); val switchBar: LinearLayout = rootView.findViewById(ViewIds.llSwitch); val modeIcon: ImageView = rootView.findViewById(ViewIds.ivMode)
        val linearLayoutManager = LinearLayoutManager(rootView.context)
        val gridLayoutManager   = GridLayoutManager  (rootView.context, 3)
        val linearDecoration    = UiUtils.createHorizontalDivider(activity)
        /**
         * With spanCount 3 and 8 dp, positions 0 to 2 get a top inset, every item gets bottom and
         * left insets, and positions 2, 5, 8 and so on also get a right inset. Only the top inset
         * depends on the first condition.
         */
        val gridDecoration  = object : RecyclerView.ItemDecoration() { override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val dp = UiUtils.dpToPx(8f); val position = parent.getChildLayoutPosition(view)
            if (position < gridLayoutManager.spanCount) outRect.top = dp; outRect.bottom = dp; outRect.left = dp
            if (position % gridLayoutManager.spanCount == gridLayoutManager.spanCount - 1) outRect.right = dp
        } }
        val configAdapter = LinearNetworkAdapter(activity)
        val networkAdapter = GridNetworkAdapter(activity)

        fun setConfigs(configs: ArrayList<NetworkConfig.DeviceRecord>) { this.configs = configs; networks.clear(); configAdapter.configs = configs; networkAdapter.configs = configs }
        fun setNetworks(networks: ArrayList<GlobalNetwork>) { this.networks = networks; configs.clear(); configAdapter.networks = networks; networkAdapter.networks = networks }

        /**
         * Linear mode uses configAdapter with the divider and LinearLayoutManager; grid mode uses
         * networkAdapter with the spacing decoration and the 3-span GridLayoutManager. Each mode
         * first removes the other mode's decoration.
         */
        fun setLinearMode(linear: Boolean) {
            var icon = R.drawable.block
            if (linear) { recycler.adapter = configAdapter; recycler.removeItemDecoration(gridDecoration); recycler.addItemDecoration(linearDecoration); recycler.layoutManager = linearLayoutManager; icon = R.drawable.block }
            else        { recycler.adapter = networkAdapter; recycler.removeItemDecoration(linearDecoration); recycler.addItemDecoration(gridDecoration); recycler.layoutManager = gridLayoutManager; icon = R.drawable.list }
            modeIcon.setImageResource(icon)
        }

        init {
            val account = AccountManager.getInstance()
            // configs is still the freshly created empty list at this point, so the text depends
            // only on isNormalLogin.
            accountText.text = if (!account.isNormalLogin || configs.isNotEmpty()) UiUtils.getStringRes(R.string.local_user_name) else account.userName
            switchBar.setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) { setContentVisible(!expanded) } })
            setLinearMode(expanded)
        }
    }

    inner class PageAdapter(private val activity: Activity) : PagerAdapter() {
        /**
         * Maps live holders to their pager positions. destroyItem removes entries, so refreshPages
         * and setContentVisible only reach pages that are currently attached.
         */
        val pageMap = HashMap<PageHolder, Int>()
        private var pendingUpdates = 0
        private val recycledPages = ArrayList<PageHolder>()
        /**
         * Example: three label groups and non-empty configs give 4 pages, and the last one is the
         * temporary tab.
         */
        override fun getCount(): Int = labelGroups.size + if (configs.isNotEmpty()) 1 else 0
        /**
         * notifyDataSetChanged sets pendingUpdates to the page count, so the next count calls
         * return POSITION_NONE. This forces ViewPager to destroy and re-create those pages instead
         * of keeping stale ones.
         */
        override fun getItemPosition(item: Any): Int { if (pendingUpdates > 0) { pendingUpdates--; return POSITION_NONE }; return super.getItemPosition(item) }
        /**
         * Example: label "x" holding two networks is titled "x(2)". Any position past the groups
         * is titled with the temporary string and the config count.
         */
        override fun getPageTitle(position: Int): CharSequence = if (position < labelGroups.size) "${labelGroups[position].label}(${labelGroups[position].networks.size})" else "${getString(R.string.temporary)}(${configs.size})"
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Detached holders are reused oldest first and keep the layout mode they had when they
            // were detached.
            val holder = if (recycledPages.isNotEmpty()) recycledPages.removeAt(0) else PageHolder(layoutInflater.inflate(R.layout.pager_netlist, container, false), activity)
            pageMap[holder] = position
            container.addView(holder.rootView)
            if (position < labelGroups.size) holder.setNetworks(labelGroups[position].networks)
            else holder.setConfigs(configs)
            return holder
        }
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) { val holder = obj as PageHolder; container.removeView(holder.rootView); recycledPages.add(holder); pageMap.remove(holder) }
        override fun isViewFromObject(view: View, obj: Any): Boolean = obj is PageHolder && view == obj.rootView
        override fun notifyDataSetChanged() { pendingUpdates = count; L.dbTag(tag, "Notify dataset changed, count: $pendingUpdates"); super.notifyDataSetChanged() }
        /**
         * After forcing the pager to rebuild, every attached holder is rebound by its stored
         * position and both of its adapters are refreshed.
         */
        fun refreshPages() { notifyDataSetChanged(); pageMap.forEach { if (it.value < labelGroups.size) it.key.setNetworks(labelGroups[it.value].networks) else it.key.setConfigs(configs); it.key.configAdapter.notifyDataSetChanged(); it.key.networkAdapter.notifyDataSetChanged() } }
    }

    /**
     * Equality and hashCode use only the label, which lets buildLabelGroups merge networks under
     * one group per label.
     */
    class LabelGroup(val label: String, val networks: ArrayList<GlobalNetwork>) { override fun equals(other: Any?): Boolean = if (this === other) true else if (LabelGroup::class.java != other?.javaClass) false else !(label != (other as LabelGroup).label); override fun hashCode(): Int = label.hashCode() }

    /**
     * Assigning either list clears the other one in place and notifies the adapter. getItemCount
     * uses networks when that list is non-empty and falls back to configs otherwise.
     */
    abstract class BaseNetworkAdapter<VH: RecyclerView.ViewHolder>(private val activity: Activity): RecyclerView.Adapter<VH>() {
        /**
         * Read during construction to create the inflater, so an override must not depend on
         * subclass state.
         */
        open val activity2: Activity get() = activity
        protected val inflater = LayoutInflater.from(activity2)
        var configs  = ArrayList<NetworkConfig.DeviceRecord>() ; set(value) { field = value; networks.clear(); notifyDataSetChanged() }
        var networks = ArrayList<GlobalNetwork>(); set (value) { field = value; configs.clear(); notifyDataSetChanged() }
        override fun getItemCount() = (if (networks.isNotEmpty()) networks else configs).size
    }

    inner class LinearNetworkAdapter(activity: Activity) : BaseNetworkAdapter<LinearItemHolder>(activity) {
        /**
         * In config mode, the using and use labels are hidden and the indicator is INVISIBLE so it
         * keeps its space. In network mode, the current network, matched by localId, is
         * highlighted. Tapping use refreshes the pager only when AppSettings.switchNetwork returns
         * true.
         */
        @SuppressLint("SetTextI18n") private fun bindViewHolder(holder: LinearItemHolder, position: Int, config: Boolean) {
            var name: String?; var extra: String
            if (config) {
                val device = configs[position]; name = device.name
                holder.nameView.text = name
                holder.usingView.visibility = View.GONE; holder.useView.visibility = View.GONE; holder.indicator.visibility = View.INVISIBLE; holder.nameView.setTextColor(Color.BLACK)
                setItemClick(holder, config, device)
                L.dbTag(tag, "Bind network config $name, UniId: ${device.networkId}")
            } else {
                // The text is the name, two spaces, then the node count followed by the devices
                // suffix, e.g. "Home  5" plus the suffix.
                val currtNet = CoreData.instance.networkManager.currentNetwork; val network = networks[position]; name = network.networkName; extra = network.nodeCount.toString() + getString(R.string.classifer_devices)
                L.dbTag(tag, "Bind network $name, UniId: ${network.localId}")
                holder.nameView.text = "$name  $extra"
                if (network.localId == currtNet?.localId) {
                    holder.usingView.visibility = View.VISIBLE; holder.useView.visibility = View.GONE; holder.indicator.visibility = View.VISIBLE; holder.nameView.setTextColor(ThemeColors.getThemeMode())
                } else { holder.usingView.visibility = View.GONE; holder.useView.visibility = View.VISIBLE; holder.indicator.visibility = View.GONE; holder.nameView.setTextColor(Color.BLACK) }
                holder.useView.setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) { if (AppSettings.switchNetwork(network)) refreshPager() } })
                setItemClick(holder, config, network)
            }
        }
        /**
         * An empty networks list means the row is bound as a config.
         */
        override fun onBindViewHolder(holder: LinearItemHolder, position: Int) = bindViewHolder(holder, position, networks.isEmpty())
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearItemHolder = LinearItemHolder(inflater.inflate(R.layout.item_net_linear, parent, false))
    }

    inner class GridNetworkAdapter(activity: Activity): BaseNetworkAdapter<GridItemHolder>(activity) {
        /**
         * The current network is matched by localId and drawn with a theme-tinted background and
         * white text; all other items use the plain background and black text.
         */
        fun bindViewHolder(holder: GridItemHolder, position: Int, config: Boolean) {
            if (networks.isNotEmpty()) {
                val currtNet = CoreData.instance.currentNetwork
                holder.nameView.text = networks[position].networkName
                if (currtNet?.localId == networks[position].localId) { holder.itemView.background = UiUtils.getTintedDrawable(R.drawable.bg_edit_dialog, ThemeColors.getThemeMode()); holder.nameView.setTextColor(Color.WHITE) }
                else                                                { holder.itemView.background = UiUtils.getDrawable2(R.drawable.bg_edit_dialog); holder.nameView.setTextColor(Color.BLACK) }
            }
            else { holder.nameView.text = configs[position].name; holder.itemView.background = UiUtils.getDrawable2(R.drawable.bg_edit_dialog); holder.nameView.setTextColor(Color.BLACK) }
            // The click data matches the branch taken above: a config when networks is empty,
            // otherwise a network.
            setItemClick(holder, config, if (networks.isEmpty()) configs[position] else networks[position])
        }
        override fun onBindViewHolder(holder: GridItemHolder, position: Int) = bindViewHolder(holder, position, networks.isEmpty())
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemHolder = GridItemHolder(inflater.inflate(R.layout.item_net_grid, parent, false))
    }

    class LinearItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) { val indicator: View = itemView.findViewById(ViewIds.indicator); val nameView: TextView = itemView.findViewById(ViewIds.tvName); val usingView : TextView = itemView.findViewById(ViewIds.tvUsing); val useView: TextView = itemView.findViewById(R.id.tvUse) }
    /**
     * The grid item layout's root view must itself be a TextView, since it is cast directly.
     */
    class GridItemHolder  (itemView: View): RecyclerView.ViewHolder(itemView) { val nameView: TextView = itemView as TextView }
}
