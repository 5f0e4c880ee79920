/*
 * Shows the account's networks in a tabbed pager: an "all" tab, one tab per non-empty custom
 * label, and a trailing tab for device records when any exist. onShown reads the network map and
 * configs on a background task, then copies them into the fragment's lists on the main thread and
 * calls buildLabelGroups, which rebuilds the groups and installs a fresh PageAdapter. Each page is
 * a PageHolder whose RecyclerView switches between a linear adapter and a three-column grid
 * adapter, following the fragment-wide expanded flag. Item clicks go through handleItemClick-style
 * listeners, and a QR scanner controller joins shared networks and reloads the list.
 *
 * Builds the dialogs and callbacks behind a network list screen. It covers a bottom sheet that
 * summarises one network, which is either a GlobalNetwork or a local DeviceRecord, and offers use,
 * share, sync, rename and delete actions. It also covers an edit dialog that creates a network or
 * renames one and sets its location label, and a callback chain that finishes uploading a local
 * record. Control runs from click or show listeners into network-manager calls. Their status
 * callbacks report failures as toasts and then call back into the fragment through onShown,
 * postIfAlive or notifyPager. Nested classes hold back-references to their enclosing listener or
 * the fragment and reach through them for shared state such as the dialog, the flags and the
 * fragment.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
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
import com.ws.up.frame.network.NetworkConfig.DeviceRecord
import com.ws.up.frame.network.NetworkSharing
import com.ws.up.ui.config.UiFeedbackHelper
import com.ws.utils.ErrorCodes
import com.ws.utils.logging.Logger

/**
 * The nested classes keep no state of their own beyond constructor arguments, so each dialog or
 * callback works only with the fragment and objects that are passed in explicitly.
 */
class SimNetlistFragment : TitleBarFragment() {

    private val tag = SimNetlistFragment::class.java.simpleName
    private lateinit var scanner: QrShareJoinController
    private var progressDialog: ProgressDialog? = null

    /**
     * Device records shown in the trailing tab; the page holders receive this same list object,
     * and their adapters receive a copy.
     */
    internal val configs = ArrayList<NetworkConfig.DeviceRecord>()
    /**
     * Accessed under synchronized(networks) both when it is replaced in onShown and when it is
     * read in buildLabelGroups.
     */
    internal val networks = ArrayList<GlobalNetwork>()
    /**
     * labels is rebuilt from labelGroups in the same order, so index i in both lists names the
     * same tab.
     */
    internal val labelGroups = ArrayList<LabelGroup>()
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
    internal fun buildLabelGroups() {
        labelGroups.clear()
        // Copied so the "all" group is not affected when onShown clears and refills networks.
        val all = ArrayList(networks)
        labelGroups.add(LabelGroup(getString(R.string.all), all))
        try { synchronized(networks) { networks.forEach {
            val nets = it.customRoles
            Logger.debug(tag, "Labels of network ${it.networkName}: ${nets.contentToString()}")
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
        Logger.debug(tag, "Label list: $labels")
        // Skipped when the fragment has no activity.
        getActivity()?.also { requireView().findViewById<ViewPager>(ViewIds.pager)!!.adapter = PageAdapter(it) }
    }

    /**
     * Casts the pager's adapter to PageAdapter, so it relies on onContentViewCreated or
     * buildLabelGroups having set one.
     */
    internal fun refreshPager() = requireView().findViewById<ViewPager>(ViewIds.pager)!!.adapter.run { (this as PageAdapter).refreshPages() }

    /**
     * config tells the listener whether data is a DeviceRecord (true) or a GlobalNetwork (false).
     */
    private fun setItemClick(holder: RecyclerView.ViewHolder, config: Boolean, data: Any?) { holder.itemView.setOnClickListener(ShowNetworkDialogListener(this, data, config)) }

    /**
     * One progress dialog is created lazily and reused across uploads. It is made non-cancelable
     * so the user waits for UploadNetworkCallback, which receives the fragment, the caller's
     * callback and the record. Nothing in this method dismisses it.
     */
    internal fun uploadNetworkConfig(config: NetworkConfig.DeviceRecord, callback: ProcCodes.ResultCallback<GlobalNetwork>) {
        if (progressDialog == null) progressDialog = TintedProgressDialog(getActivity())
        progressDialog!!.setMessage(UiUtils.getStringRes(R.string.uploading_network)); progressDialog!!.setCancelable(false); progressDialog!!.show()
        CoreData.getInstance().networkManager.uploadNetwork(config.networkId, UploadNetworkCallback(this, callback, config))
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
    internal fun handleItemClick(network: Any?) {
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

    internal fun editNetwork(network: GlobalNetwork) { showNetworkDialog(false, network) }
    /**
     * Stores the mode for pages created later and applies it to every live page through pageMap.
     */
    private fun setContentVisible(visible: Boolean) {
        expanded = visible
        requireView().findViewById<ViewPager>(ViewIds.pager)!!.adapter.run { (this as PageAdapter).pageMap.forEach { it.key.setLinearMode(visible) } }
    }

    /**
     * Marks the title layout with a true tag before handing it to the base class as the title bar.
     */
    override fun createTitleBar(): ViewGroup { requireView().findViewById<RelativeLayout>(ViewIds.rlTitle)!!.setTag(true); return requireView().findViewById(ViewIds.rlTitle)!! }
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout = inflater.inflate(R.layout.frag_sim_netlist, container, false) as LinearLayout

    override fun onContentViewCreated(contentView: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)
        requireView().findViewById<TintImageView>(ViewIds.ivBack)!! .setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) { popBackStackSafely() } })
        requireView().findViewById<TintImageView>(ViewIds.ivScan)!! .setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) { SdkUtil   .openCameraScanner(this@SimNetlistFragment, SimLoginFragment::class.java) } })
        requireView().findViewById<TintImageView>(ViewIds.ivAdd)!!  .setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) { showNetworkDialog(true, null) } })

        // Both rotations pivot on the icon's centre. fillAfter keeps the end angle, so the arrow
        // stays flipped after the 200 ms animation.
        val downAnim = RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        val upAnim   = RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        downAnim.fillAfter = true; downAnim.duration = 200L
        upAnim  .fillAfter = true; upAnim  .duration = 200L
        requireView().findViewById<ImageView>(ViewIds.ivDown)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                requireView().findViewById<ImageView>(ViewIds.ivDown)!!.clearAnimation()
                var visiable = View.GONE
                // isSelected holds the toggle state. When selected, the place row is hidden;
                // otherwise it is shown. The flag is flipped at the end of the click.
                if (requireView().findViewById<ImageView>(ViewIds.ivDown)!!.isSelected) { requireView().findViewById<ImageView>(ViewIds.ivDown)!!.startAnimation(downAnim); visiable = View.GONE }
                else                                                                  { requireView().findViewById<ImageView>(ViewIds.ivDown)!!.startAnimation(upAnim  ); visiable = View.VISIBLE }
                requireView().findViewById<TextView>(ViewIds.tvAll)!!.visibility    = visiable
                requireView().findViewById<LinearLayout>(ViewIds.llPlace)!!.visibility = visiable
                requireView().findViewById<ImageView>(ViewIds.ivDown)!!.isSelected = !requireView().findViewById<ImageView>(ViewIds.ivDown)!!.isSelected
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
                    onShown()
                    Logger.debug(tag, "Get shared network: { code: $code, reason: $reason, network: $shared}")
                    if (code == ProcCodes.SUCC) postDelayedOnWorker(object: Runnable { override fun run() {
                        val network = CoreData.getInstance().networkManager.findNetwork(shared!!.netId)
                        onShown()
                        if (network != null) {
                            UiUtils.showToastWithDuration(getString(R.string.get_share_net_success), 1)
                            UiUtils.runDelayed(object : Runnable { override fun run() { onShown() } }, 5000L)
                        }
                    } }, 3000L)
                    else if (code == ErrorCodes.ManagementCodes.userIdExists) onShown()
                }
            })
            // The adapter must be set before setupWithViewPager, because the tabs take their
            // titles from getPageTitle.
            requireView().findViewById<ViewPager>(ViewIds.pager)!!.adapter = PageAdapter(it)
            requireView().findViewById<TabLayout>(ViewIds.tabLayout)!!.setSelectedTabIndicatorColor(ThemeColors.getThemeMode())
            requireView().findViewById<TabLayout>(ViewIds.tabLayout)!!.setupWithViewPager(requireView().findViewById(ViewIds.pager))
            requireView().findViewById<TabLayout>(ViewIds.tabLayout)?.tabMode = TabLayout.MODE_SCROLLABLE
            // Loads the data, and keeps the scanner listening until onViewDestroyedHook turns it
            // off.
            onShown(); scanner.setListening(true)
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
    override fun onShown() {
        runBackgroundTask(object : Runnable { override fun run() {
            var newNetworks = ArrayList<GlobalNetwork>()
            CoreData.getInstance().networkManager.networkMap?.values?.also { if (it.isNotEmpty()) newNetworks = ArrayList(it) }
            var newConfig: List<NetworkConfig.DeviceRecord>? = null
            if (UniId.STAMP_ID != CoreData.getInstance().account.userId) newConfig = CoreData.getInstance().networkManager.findConfigs(UniId.STAMP_ID)
            val confirm = newConfig
            postIfAlive(object : Runnable {
                override fun run() {
                    // Synchronized on the same list that buildLabelGroups locks while it iterates.
                    synchronized(networks) { networks.clear(); networks.addAll(newNetworks) }
                    configs .clear(); confirm?.also { if (it.isNotEmpty()) configs .addAll(it) }
                    Logger.debug(tag, "Update configs......")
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
        contentLayout.findViewById<View>(R.id.llTip)!!.setOnClickListener(object : View.OnClickListener {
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
     * copies of them are passed on to both adapters. A page shows either networks or configs, never both.
     */
    inner class PageHolder(val rootView: View, val activity: Activity) {
        private var networks = ArrayList<GlobalNetwork>()
        private var configs = ArrayList<NetworkConfig.DeviceRecord>()
        val accountText: TextView = rootView.findViewById(ViewIds.tvAccount)!!
        val recycler: RecyclerView = rootView.findViewById(ViewIds.recycler)!!; val switchBar: LinearLayout = rootView.findViewById(ViewIds.llSwitch)!!; val modeIcon: ImageView = rootView.findViewById(ViewIds.ivMode)!!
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

        fun setConfigs(configs: ArrayList<NetworkConfig.DeviceRecord>) { this.configs = configs; networks = ArrayList(); configAdapter.configs = ArrayList(configs); networkAdapter.configs = ArrayList(configs) }
        fun setNetworks(networks: ArrayList<GlobalNetwork>) { this.networks = networks; configs = ArrayList(); configAdapter.networks = ArrayList(networks); networkAdapter.networks = ArrayList(networks) }

        /**
         * Linear mode uses configAdapter with the divider and LinearLayoutManager; grid mode uses
         * networkAdapter with the spacing decoration and the 3-span GridLayoutManager. Each mode
         * first removes the other mode's decoration.
         */
        fun setLinearMode(linear: Boolean) {
            // A holder already in this mode is left as it is, so its decoration is not added twice.
            if (recycler.adapter === (if (linear) configAdapter else networkAdapter)) return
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
            // Detached holders are reused oldest first and are set to the current layout mode.
            val holder = if (recycledPages.isNotEmpty()) recycledPages.removeAt(0) else PageHolder(layoutInflater.inflate(R.layout.pager_netlist, container, false), activity)
            holder.setLinearMode(expanded)
            pageMap[holder] = position
            container.addView(holder.rootView)
            if (position < labelGroups.size) holder.setNetworks(labelGroups[position].networks)
            else holder.setConfigs(configs)
            return holder
        }
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) { val holder = obj as PageHolder; container.removeView(holder.rootView); recycledPages.add(holder); pageMap.remove(holder) }
        override fun isViewFromObject(view: View, obj: Any): Boolean = obj is PageHolder && view == obj.rootView
        override fun notifyDataSetChanged() { pendingUpdates = count; Logger.debug(tag, "Notify dataset changed, count: $pendingUpdates"); super.notifyDataSetChanged() }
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
         * highlighted. Tapping use switches to the network now held under the row's id, as a sync may
         * have replaced the bound object, and refreshes the pager only when AppSettings.switchNetwork
         * returns true.
         */
        @SuppressLint("SetTextI18n") private fun bindViewHolder(holder: LinearItemHolder, position: Int, config: Boolean) {
            var name: String?; var extra: String
            if (config) {
                val device = configs[position]; name = device.name
                holder.nameView.text = name
                holder.usingView.visibility = View.GONE; holder.useView.visibility = View.GONE; holder.indicator.visibility = View.INVISIBLE; holder.nameView.setTextColor(Color.BLACK)
                setItemClick(holder, config, device)
                Logger.debug(tag, "Bind network config $name, UniId: ${device.networkId}")
            } else {
                // The text is the name, two spaces, then the node count followed by the devices
                // suffix, e.g. "Home  5" plus the suffix.
                val currtNet = CoreData.getInstance().networkManager.currentNetwork; val network = networks[position]; name = network.networkName; extra = network.nodeCount.toString() + getString(R.string.classifer_devices)
                Logger.debug(tag, "Bind network $name, UniId: ${network.localId}")
                holder.nameView.text = "$name  $extra"
                if (network.localId == currtNet?.localId) {
                    holder.usingView.visibility = View.VISIBLE; holder.useView.visibility = View.GONE; holder.indicator.visibility = View.VISIBLE; holder.nameView.setTextColor(ThemeColors.getThemeMode())
                } else { holder.usingView.visibility = View.GONE; holder.useView.visibility = View.VISIBLE; holder.indicator.visibility = View.GONE; holder.nameView.setTextColor(Color.BLACK) }
                holder.useView.setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) { if (AppSettings.switchNetwork(CoreData.getInstance().networkManager.getNetwork(network.localId))) refreshPager() } })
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
                val currtNet = CoreData.getInstance().currentNetwork
                holder.nameView.text = networks[position].networkName
                if (currtNet?.localId == networks[position].localId) { holder.itemView.background = UiUtils.getTintedDrawable(R.drawable.bg_edit_dialog, ThemeColors.getThemeMode()); holder.nameView.setTextColor(Color.WHITE) }
                else                                                { holder.itemView.background = UiUtils.getDrawable(R.drawable.bg_edit_dialog); holder.nameView.setTextColor(Color.BLACK) }
            }
            else { holder.nameView.text = configs[position].name; holder.itemView.background = UiUtils.getDrawable(R.drawable.bg_edit_dialog); holder.nameView.setTextColor(Color.BLACK) }
            // The click data matches the branch taken above: a config when networks is empty,
            // otherwise a network.
            setItemClick(holder, config, if (networks.isEmpty()) configs[position] else networks[position])
        }
        override fun onBindViewHolder(holder: GridItemHolder, position: Int) = bindViewHolder(holder, position, networks.isEmpty())
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemHolder = GridItemHolder(inflater.inflate(R.layout.item_net_grid, parent, false))
    }

    class LinearItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) { val indicator: View = itemView.findViewById(ViewIds.indicator)!!; val nameView: TextView = itemView.findViewById(ViewIds.tvName)!!; val usingView : TextView = itemView.findViewById(ViewIds.tvUsing)!!; val useView: TextView = itemView.findViewById(R.id.tvUse)!! }
    /**
     * The grid item layout's root view must itself be a TextView, since it is cast directly.
     */
    class GridItemHolder  (itemView: View): RecyclerView.ViewHolder(itemView) { val nameView: TextView = itemView as TextView }
    /**
     * Opens the network summary sheet for one entry; network may be a GlobalNetwork, a
     * DeviceRecord or anything else, and upload only switches the action labels.
     */
    class ShowNetworkDialogListener(fragment: SimNetlistFragment, network: Any?, upload: Boolean) : View.OnClickListener {
        val fragment: SimNetlistFragment
        val network: Any?
        val upload: Boolean

        init {
            this.fragment = fragment
            this.network = network
            this.upload = upload
        }

        override fun onClick(v: View) {
            // The current network is read at click time and handed to the initializer, so it
            // reflects whichever network is current when the sheet opens.
            val currentNetwork: GlobalNetwork? = CoreData.getInstance().networkManager.getCurrentNetwork()
            // With the fragment detached there is no activity, and the click does nothing instead
            // of opening a dialog.
            val activity = fragment.activity ?: return
            UiUtils.showBottomDialog(activity, com.oe.platform.android.white.neutral.R.layout.dialog_network,
                NetworkDialogInitializer(this, activity, currentNetwork))
        }

        /**
         * Runs once the bottom dialog layout is inflated, filling its fields from listener.network
         * and wiring each action row to its own listener.
         */
        class NetworkDialogInitializer(
            val listener: ShowNetworkDialogListener,
            val activity: FragmentActivity,
            val currentNetwork: GlobalNetwork?
        ) : UiUtils.DialogReadyListener {
            override fun onDialogReady(dialog: Dialog, window: Window) {
                val tvUse = window.decorView.findViewById<View>(R.id.tvUse) as TextView
                val llShare = window.decorView.findViewById<LinearLayout>(ViewIds.llShare)!!
                val tvShare = window.decorView.findViewById<TextView>(ViewIds.tvShare)!!
                val llSync = window.decorView.findViewById<LinearLayout>(ViewIds.llSync)!!
                val llRename = window.decorView.findViewById<LinearLayout>(ViewIds.llRename)!!
                val llDelete = window.decorView.findViewById<LinearLayout>(ViewIds.llDelete)!!
                // These defaults are shown when the target is neither type, including null: name
                // empty, owner "--", 0 devices and timestamp 0 passed to the date formatter.
                var numberOfDevices = 0
                var owner = "--"
                var netName = ""
                var timestamp: Long = 0
                val target = listener.network
                if (target is GlobalNetwork) {
                    val globalNet = target
                    numberOfDevices = globalNet.getNodeCount()
                    netName = globalNet.getNetworkName()
                    // Every role is checked, so if several roles share the owner id the last one
                    // wins; with no match the owner stays "--".
                    for (u in globalNet.getAllRoles()) {
                        if (u.userId == globalNet.getOwnerId()) {
                            owner = u.getEmailOrPhone()
                        }
                    }
                    timestamp = globalNet.getStartTime()
                } else if (target is DeviceRecord) {
                    val record = target
                    // For a local record, the device count is the number of entries in its
                    // devices table, and the owner is always the local-user string.
                    numberOfDevices = record.devices.size()
                    netName = record.name
                    owner = UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.local_user_name)
                    timestamp = record.createUtc
                }
                tvUse.setBackground(UiUtils.getTintedDrawable(R.drawable.round_rect_orange, ThemeColors.getThemeMode()))
                (window.decorView.findViewById<View>(ViewIds.tvNetwork) as TextView).text = netName
                (window.decorView.findViewById<View>(ViewIds.tvOwner) as TextView).text =
                    UiUtils.formatString(com.oe.platform.android.white.neutral.R.string.network_owner, owner)
                (window.decorView.findViewById<View>(ViewIds.tvTime) as TextView).text =
                    UiUtils.formatString(com.oe.platform.android.white.neutral.R.string.create_at, UiUtils.formatDateTime(timestamp))
                (window.decorView.findViewById<View>(ViewIds.tvCount) as TextView).text =
                    UiUtils.formatString(com.oe.platform.android.white.neutral.R.string.device_count, numberOfDevices)
                // The same upload flag picks the text of both the use button and the share row, so
                // the two always agree.
                tvUse.setText(activity.getString(if (listener.upload) com.oe.platform.android.white.neutral.R.string.upload_place else com.oe.platform.android.white.neutral.R.string.use_place))
                tvUse.setOnClickListener(ApplyClickListener(this, dialog))
                tvShare.setText(activity.getString(if (listener.upload) R.string.upload_and_share else R.string.share_net))
                llShare.setOnClickListener(DismissApplyClickListener(this, dialog))
                llSync.setOnClickListener(SyncClickListener(dialog))
                // Rename applies only to a GlobalNetwork; for a DeviceRecord the row is hidden,
                // although its click listener is still attached.
                llRename.setVisibility(if (listener.network is GlobalNetwork) View.VISIBLE else View.GONE)
                llRename.setOnClickListener(ApplyNetClickListener(this, dialog))
                llDelete.setOnClickListener(DeleteClickListener(this, dialog))
            }
        }
    }

    /**
     * Fills the create-or-edit dialog when it is shown; create selects createNetwork on save,
     * otherwise the given network is renamed and relabelled, and network may be null when
     * creating.
     */
    internal class NetworkEditDialogShowListener(
        fragment: SimNetlistFragment,
        dialog: AlertDialog,
        network: GlobalNetwork?,
        activity: FragmentActivity,
        create: Boolean,
    ) :
        DialogInterface.OnShowListener {
        private val activity: FragmentActivity
        private val dialog: AlertDialog
        private val create: Boolean
        private val network: GlobalNetwork?
        private val fragment: SimNetlistFragment

        init {
            this.fragment = fragment
            this.dialog = dialog
            this.network = network
            this.activity = activity
            this.create = create
        }

        override fun onShow(dialog: DialogInterface) {
            // Views are looked up through the stored AlertDialog, not the DialogInterface
            // argument, so this listener must be attached to that same dialog.
            val etName = this.dialog.window!!.decorView.findViewById<EditText>(ViewIds.etName)!!
            // A null network gives an empty name field; the cursor is then moved to the end of
            // whatever text was set.
            var netName = network?.getNetworkName() ?: ""
            etName.setText(netName)
            etName.setSelection(etName.text.length)
            val labels = network?.getCustomRoles()
            val etLocation = this.dialog.window!!.decorView.findViewById<EditText>(ViewIds.etLocation)!!
            val defaultLocation = UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.all)
            // Only the first custom role is used as the location; a null or empty array falls back
            // to the "all" string, which is also the default the save step compares against.
            if (labels != null && labels.isNotEmpty()) {
                etLocation.setText(labels[0])
            } else {
                etLocation.setText(defaultLocation)
            }
            etLocation.setSelection(etLocation.text.length)
            val spLocation = this.dialog.window!!.decorView.findViewById<Spinner>(ViewIds.spinner)!!
            val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item)
            // The spinner lists the entries of the fragment's labels; picking one
            // copies its text into the location field, replacing anything typed.
            adapter.addAll(fragment.labels)
            spLocation.adapter = adapter
            spLocation.setSelection(maxOf(0, fragment.labels.indexOf(etLocation.text.toString())), false)
            spLocation.onItemSelectedListener = LocationSpinnerListener(etLocation)
            val tvOk = this.dialog.window!!.decorView.findViewById<TextView>(ViewIds.tvOk)!!
            // The original labels go to the save listener so it can tell a new location from one
            // the network already has.
            tvOk.setOnClickListener(SaveNetworkClickListener(this, etName, etLocation, defaultLocation, labels))
            val tvCancel = this.dialog.window!!.decorView.findViewById<TextView>(ViewIds.tvCancel)!!
            tvCancel.setOnClickListener(CancelClickListener(this))
        }

        /**
         * The chosen row view is cast to TextView, which matches the simple_spinner_dropdown_item
         * layout used by the adapter.
         */
        internal class LocationSpinnerListener(private val editText: EditText) : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                editText.setText((view as TextView).text)
                editText.setSelection(editText.text.length)
            }

            /**
             * Nothing selected clears the location, which the save step then rejects as empty
             * input.
             */
            override fun onNothingSelected(parent: AdapterView<*>?) {
                editText.setText("")
            }
        }

        internal class CancelClickListener(private val listener: NetworkEditDialogShowListener) : View.OnClickListener {
            override fun onClick(v: View) {
                listener.dialog.dismiss()
            }
        }

        /**
         * Validates the dialog input and starts the matching asynchronous network call, then
         * closes the dialog at once.
         */
        internal class SaveNetworkClickListener(
            listener: NetworkEditDialogShowListener,
            etName: EditText,
            etLocation: EditText,
            defaultLocation: String,
            labels: Array<String>?,
        ) : View.OnClickListener {
            private val nameEdit: EditText
            private val locationEdit: EditText
            private val defaultLocation: String
            private val locations: Array<String>?
            private val listener: NetworkEditDialogShowListener

            init {
                this.listener = listener
                nameEdit = etName
                locationEdit = etLocation
                this.defaultLocation = defaultLocation
                locations = labels
            }

            override fun onClick(v: View) {
                // Checks run in order (empty name, empty location, comma in location) and the
                // first failure shows a toast and returns with the dialog still open.
                val name = nameEdit.text.toString()
                if (name.isEmpty()) {
                    UiUtils.showShortToastRes(com.oe.platform.android.white.neutral.R.string.input_cannot_be_empty)
                    return
                }
                val location = locationEdit.text.toString()
                if (location.isEmpty()) {
                    UiUtils.showShortToastRes(com.oe.platform.android.white.neutral.R.string.input_cannot_be_empty)
                    return
                }
                // Both the ASCII comma and the full-width comma are refused, so "Home,Office" and
                // "Home，Office" are both rejected.
                if (location.any { it == ',' || it == '，' }) {
                    UiUtils.showShortToastRes(com.oe.platform.android.white.neutral.R.string.do_not_use_special_symbols)
                    return
                }
                if (listener.create) {
                    // When creating, a location equal to the default ignoring case is sent as
                    // null, so with default "All" an input of "ALL" creates the network without a
                    // location.
                    CoreData.getInstance().networkManager.createNetwork(
                        name,
                        if (defaultLocation.equals(location,ignoreCase = true)) null else location,
                        CreateNetworkCallback(this)
                    )
                } else {
                    // A rename is requested only when the name changed, and the safe call skips it
                    // when network is null.
                    if (name != listener.network?.getNetworkName()) {
                        listener.network?.resolveName(
                            name,RenameNetworkCallback(this)
                        )
                    }
                    // The default location clears the labels; a location already among them is not set again
                    var shouldSetLocation = true
                    var newLocation = ""
                    // Here the comparison is exact. With default "All" and labels ["Home"]: "All"
                    // calls setLabels(""), "Home" makes no call, and "Garage" calls
                    // setLabels("Garage"); with labels null, "Garage" makes no call.
                    if (defaultLocation != location) {
                        if (locations != null && !locations.contains(location)) {
                            newLocation = location
                        } else {
                            shouldSetLocation = false
                        }
                    }
                    if (shouldSetLocation) {
                        listener.network?.setLabels(newLocation, SetLocationCallback(this))
                    }
                }
                // The dialog closes before any callback runs, so the callbacks below report
                // through toasts and the fragment, never through the dialog.
                listener.dialog.dismiss()
            }

            /**
             * Reports a failed rename with its proc code, then posts a pager refresh whether or
             * not the rename succeeded.
             */
            internal class RenameNetworkCallback(saveListener: SaveNetworkClickListener) : ProcCodes.StatusCallback {
                private val saveListener: SaveNetworkClickListener

                init {
                    this.saveListener = saveListener
                }

                override fun onStatus(procCode: Int, extMsg: String?) {
                    if (procCode != ProcCodes.SUCC) {
                        UiUtils.showShortToast("${UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.rename_field)}:$procCode")
                    }
                    saveListener.listener.fragment.postIfAlive(RefreshAfterRenameTask(this))
                }

                /**
                 * Runs through postIfAlive, so the refresh happens only as that method allows for
                 * the fragment's state.
                 */
                internal class RefreshAfterRenameTask(private val renameCallback: RenameNetworkCallback) : Runnable {
                    override fun run() {
                        notifyPager(renameCallback.saveListener.listener.fragment)
                    }
                }
            }

            /**
             * On failure it shows the code and returns without refreshing; only success calls
             * onShown and shows the success toast.
             */
            internal class SetLocationCallback(saveListener: SaveNetworkClickListener) : ProcCodes.StatusCallback {
                private val saveListener: SaveNetworkClickListener

                init {
                    this.saveListener = saveListener
                }

                override fun onStatus(procCode: Int, extMsg: String?) {
                    if (procCode != ProcCodes.SUCC) {
                        UiUtils.showShortToast("${UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.set_up_location_failed)}:$procCode")
                        return
                    }
                    saveListener.listener.fragment.onShown()
                    UiUtils.showShortToastRes(com.oe.platform.android.white.neutral.R.string.operate_success)
                }
            }

            /**
             * A SUCC code with a null network is still treated as a failure, so the success steps
             * below always have a non-null network.
             */
            internal class CreateNetworkCallback(saveListener: SaveNetworkClickListener) : ProcCodes.ResultCallback<GlobalNetwork> {
                private val saveListener: SaveNetworkClickListener

                init {
                    this.saveListener = saveListener
                }

                override fun onResult(procCode: Int, extMsg: String?, result: GlobalNetwork?) {
                    if (procCode != ProcCodes.SUCC || result == null) {
                        UiUtils.showShortToast("${UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.create_network_failed)}:$procCode")
                        return
                    }
                    Logger.info(
                        saveListener.listener.fragment.tag, "Create network " + result.getNetworkName() + " successfully!"
                    )
                    // The new network is subscribed to push topics before the fragment is
                    // refreshed.
                    SdkUtil.subscribePushTopic(result)
                    saveListener.listener.fragment.onShown()
                }
            }
        }
    }

    /**
     * Failures are dropped silently; on success a request built from the record's networkId is
     * sent, so record must be a DeviceRecord for the cast to pass.
     */
    internal class SyncNetworkCallback(record: Any?) : ProcCodes.ResultCallback<GlobalNetwork> {
        private val record: Any?

        init {
            this.record = record
        }

        override fun onResult(procCode: Int, extMsg: String?, result: GlobalNetwork?) {
            if (procCode != ProcCodes.SUCC) {
                return
            }
            CoreData.getInstance().httpPool.send(CoreData.getInstance().networkManager.buildRequest((record as DeviceRecord).networkId), null)
        }
    }

    /**
     * Finishes an upload of a local DeviceRecord: on success it deletes the local copy, then
     * resyncs all networks, and only at the end passes the upload's own result on to the optional
     * caller callback.
     */
    internal class UploadNetworkCallback(
        fragment: SimNetlistFragment,
        callback: ProcCodes.ResultCallback<GlobalNetwork>?,
        deviceRecord: DeviceRecord,
    ) :
        ProcCodes.ResultCallback<GlobalNetwork?> {
        private val callback: ProcCodes.ResultCallback<GlobalNetwork>?
        private val deviceRecord: DeviceRecord
        private val fragment: SimNetlistFragment

        init {
            this.fragment = fragment
            this.callback = callback
            this.deviceRecord = deviceRecord
        }

        override fun onResult(procCode: Int, extMsg: String?, result: GlobalNetwork?) {
            // On upload failure the caller's callback gets the failure at once and the delete and
            // sync steps never run.
            if (procCode != ProcCodes.SUCC) {
                UiUtils.showToastRes(
                    com.oe.platform.android.white.neutral.R.string.upload_net_failed,
                    false
                )
                fragment.progressDialog?.dismiss()
                callback?.onResult(procCode, extMsg, result)
                return
            }
            fragment.onShown()
            // The local record is removed by its networkId; the upload's code, message and network
            // are carried along so they can be forwarded after the sync.
            CoreData.getInstance().networkManager.deleteNetwork(
                deviceRecord.networkId,
                DeleteNetworkCallback(this, procCode, extMsg, result)
            )
        }

        /**
         * Holds the upload outcome (prevCode, prevExtMsg, prevNetwork) until the sync finishes.
         */
        internal class DeleteNetworkCallback(
            upload: UploadNetworkCallback, prevCode: Int, prevExtMsg: String?, prevNetwork: GlobalNetwork?,
        ) :
            ProcCodes.ResultCallback<GlobalNetwork?> {
            private val prevCode: Int
            private val prevExtMsg: String?
            private val prevNetwork: GlobalNetwork?
            private val upload: UploadNetworkCallback

            init {
                this.upload = upload
                this.prevCode = prevCode
                this.prevExtMsg = prevExtMsg
                this.prevNetwork = prevNetwork
            }

            override fun onResult(procCode: Int, extMsg: String?, result: GlobalNetwork?) {
                // A failed delete only shows a toast; the refresh, progress message and sync still
                // run, so a local copy may remain beside the uploaded one.
                if (procCode != ProcCodes.SUCC) {
                    UiFeedbackHelper.showToast(
                        UiUtils
                            .getStringRes(com.oe.platform.android.white.neutral.R.string.delete_local_net_failed), false
                    )
                }
                upload.fragment.onShown()
                // The progress message is changed through postIfAlive and the sync is started
                // straight after, without waiting for that post to run.
                upload.fragment.postIfAlive(SyncProgressRunnable(this))
                CoreData.getInstance().syncManager.reloadUserNetworks(
                    false,
                    true,
                    SyncNetworksCallback(
                        this
                    )
                )
            }

            /**
             * Sets the synchronizing message on the fragment's progress dialog, which
             * its progressDialog is expected to be as non-null here.
             */
            internal class SyncProgressRunnable(deleteCallback: DeleteNetworkCallback) : Runnable {
                private val deleteCallback: DeleteNetworkCallback

                init {
                    this.deleteCallback = deleteCallback
                }

                override fun run() {
                    deleteCallback.upload.fragment.progressDialog!!.setMessage(
                        UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.Synchronizing_network)
                    )
                }
            }

            internal class SyncNetworksCallback(deleteCallback: DeleteNetworkCallback) :
                ProcCodes.ResultCallback<MutableList<DeviceRecord>?> {
                private val deleteCallback: DeleteNetworkCallback

                init {
                    this.deleteCallback = deleteCallback
                }

                /**
                 * Whether the sync succeeded or not, the fragment is refreshed and the progress
                 * dialog is made cancelable and dismissed; the caller then receives the earlier
                 * upload result, so it sees SUCC even if the delete or sync failed.
                 */
                override fun onResult(procCode: Int, extMsg: String?, result: MutableList<DeviceRecord>?) {
                    if (procCode != ProcCodes.SUCC) {
                        UiUtils.showToastRes(com.oe.platform.android.white.neutral.R.string.sync_net_failed, false)
                    }
                    deleteCallback.upload.fragment.onShown()
                    deleteCallback.upload.fragment.progressDialog!!.setCancelable(true)
                    deleteCallback.upload.fragment.progressDialog!!.dismiss()
                    deleteCallback.upload.callback?.onResult(
                        deleteCallback.prevCode,
                        deleteCallback.prevExtMsg,
                        deleteCallback.prevNetwork
                    )
                }
            }
        }
    }

    /**
     * Wires the copy button of the given AlertDialog to dismiss the dialog and tints its
     * background for the current theme mode; window is read from the stored dialog, which must
     * already be showing.
     */
    internal class CopyViewShowListener(private val alertDialog: AlertDialog) : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface) {
            val window: Window = alertDialog.window!!
            val tvCopy = window.findViewById<View>(R.id.tv_copy) as TextView
            tvCopy.setOnClickListener(DismissClickListener(dialog))
            tvCopy.setBackground(UiUtils.tintDrawable(ThemeColors.getThemeMode(), tvCopy.background))
        }

        /**
         * Dismisses the dialog it was built with, whichever view is clicked.
         */
        internal class DismissClickListener(private val di: DialogInterface) : View.OnClickListener {
            override fun onClick(v: View?) {
                di.dismiss()
            }
        }
    }
}

/**
 * Rebuilds the fragment's pager pages; the dialog listeners and callbacks call it after a network
 * is switched, renamed or deleted.
 */
internal fun notifyPager(fragment: SimNetlistFragment) = fragment.refreshPager()
