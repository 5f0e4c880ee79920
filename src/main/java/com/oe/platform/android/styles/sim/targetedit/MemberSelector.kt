/*
 * Drives a two-tab picker that lets the user add network devices and groups to an owner, or remove
 * them from it, and shows each row's signal strength. bind wires the views and loads both lists on
 * a background thread through the abstract providers. It then keeps the lists sorted by signal
 * through a network listener and a repeating RSSI refresh loop. The sort toggle switches between
 * that live signal order and an alphabetical view with letter titles and a side index. Add and
 * remove clicks send network transactions, and the rows stay marked as pending until the error
 * listener reports back on the UI thread. getAddIcon stops everything that bind started.
 */
package com.oe.platform.android.styles.sim.targetedit

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.TextViewHolder
import com.oe.platform.android.util.CategoryList
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.SearchView
import com.peldebex.widget.recycler.PinyinEntity
import com.peldebex.widget.recycler.PinyinSortAdapter
import com.peldebex.widget.recycler.SideBar
import com.ws.up.frame.CoreData
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.up.frame.TransactionQueue
import com.ws.utils.ErrorCodes
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.Locale

/**
 *
 * 成员选择器，用于添加和移除网络设备和分组
 */
abstract class MemberSelector(frag: BaseFragment, private val rootView: View) {

    /**
     * Rows the user can still add. Shown when memberMode is false, and re-sorted in place by
     * sortTargets.
     */
    private val candidates = ArrayList<Target>()
    /**
     * Rows already in the owner. A successful add or remove moves a Target between this list and
     * candidates.
     */
    private val members = ArrayList<Target>()
    /**
     * Read once at construction. It is used to inflate rows and build adapters, so it is null if
     * the fragment was not attached yet.
     */
    private val activity: FragmentActivity? = frag.activity
    /**
     * Held weakly so that the selector does not keep the fragment alive. postToFragment and
     * postToFragmentDelayed drop their work once the fragment is collected.
     */
    private val fragmentRef = WeakReference(frag)

    private val memberLayout: RelativeLayout = rootView.findViewById(R.id.rlMember)
    private val memberCountText: TextView = rootView.findViewById(R.id.tvMemberCount)
    private val memberIndicator = rootView.findViewById<View>(R.id.memberIndicator)

    private val candidateLayout: RelativeLayout = rootView.findViewById(R.id.rlCandidate)
    private val candidateCountText: TextView = rootView.findViewById(R.id.tvCandidateCount)
    private val candidateIndicator = rootView.findViewById<View>(R.id.candidateIndicator)

    private val spinner: Spinner = rootView.findViewById(R.id.spinner)
    private val recyclerView: RecyclerView = rootView.findViewById(R.id.rvTarget)
    private val searchView: SearchView = rootView.findViewById(R.id.search)
    private val wordEdit: EditText = rootView.findViewById(R.id.etWord)
    private val sideBar: SideBar = rootView.findViewById(R.id.side)
    private val letterText: TextView = rootView.findViewById(R.id.tvLetter)

    /**
     * True while the members tab is shown. It decides which list is filtered and which action icon
     * each row shows.
     */
    private var memberMode = true

    /**
     * Search filter choices. Each value is handed to CategoryList.filterByCategory when that choice is
     * selected.
     */
    abstract val icon: List<SearchView.Selection<Int>>

    /**
     * Ids with an add or remove transaction in flight. While an id is here its row shows a
     * progress bar instead of the add or delete icon, including after the row is recycled.
     */
    private val pendingUniIds = HashSet<UniId>()

    /**
     * Supplies the initial members. loadData reads it on a background thread, so an implementation
     * must not touch views.
     */
    abstract val locateIcon: List<Target>

    /**
     * Supplies the initial candidates. It is also called on a background thread from loadData.
     */
    abstract fun getCandidates(): List<Target>

    /**
     * targetUniId is the owner id passed to bind, and originUniId is the id of the row being
     * added. The returned transaction is given an error listener and sent by the row's click
     * handler.
     */
    abstract fun createAddRequest(targetUniId: UniId, originUniId: UniId): NetTrans

    abstract fun createRemoveRequest(targetUniId: UniId, originUniId: UniId): NetTrans


    /**
     * Hook that runs on the UI thread after a successful add, once the target is already in
     * members.
     */
    open fun onTargetAdded(target: Target) {

    }

    private val sortText = rootView.findViewById<TextView>(R.id.tvSort)
    private val sortIcon = rootView.findViewById<TintImageView>(R.id.ivSort)

    /**
     * Main-looper handler that carries the refresh loop, so getAddIcon can cancel every pending
     * post at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling loop. Each run restarts the RSSI monitor for 6000 ms and queues itself
     * again 6000 ms later, so the monitor is renewed just as it expires. removeCallbacks first
     * keeps only one pending copy when run is also called directly.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            val monitor = CoreData.getInstance().comms.getCommConfig()
            monitor.stopDetect()
            monitor.startDetect()
            handler.removeCallbacks(this)
            handler.postDelayed(this, ENABLE_TIMEOUT_DURATION)
        }
    }

    /**
     * Undoes what bind starts. It cancels all queued handler work including the refresh loop,
     * unregisters the network listener and turns the RSSI monitor off.
     */
    fun getAddIcon() {
        handler.removeCallbacksAndMessages(null)
        CoreData.getInstance().networkListeners.remove(networkListener)
        CoreData.getInstance().comms.getCommConfig().stopDetect()
    }
    
    fun bind(currNet: GlobalNetwork, uniId: UniId) {
        // A click listener makes the root clickable, so taps on empty space are consumed rather
        // than reaching views beneath.
        rootView.setOnClickListener(NoOpClickListener)
        memberIndicator.setBackgroundColor(ThemeColors.getThemeMode())
        candidateIndicator.setBackgroundColor(ThemeColors.getThemeMode())
        // Sorts before the adapter is created so the first layout is already in signal order.
        sortTargets(currNet)
        val adapter = TargetAdapter(currNet, uniId, members)
        adapter.removeTitles()
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        // Appends a "#" entry after the existing indexes.
        sideBar.addIndex("#", sideBar.indexes.size)
        sideBar.setOnLetterChangeListener(object : SideBar.OnLetterChangeListener {
            override fun onLetterChanged(letter: String?) {
                letterText.visibility = View.VISIBLE
                letterText.text = letter
                val adapter = recyclerView.adapter
                // Jumps to the first row under the touched letter's title. If the adapter has no
                // such title, a toast names the letter instead.
                if (adapter is PinyinSortAdapter<*>) {
                    val pos = adapter.indexOfTitle(letter)
                    if (pos != -1) {
                        layoutManager.scrollToPositionWithOffset(pos, 0)
                        UiUtils.cancelToast()
                    } else {
                        UiUtils.showShortToast(UiUtils.formatString(R.string.not_result_for_keyword, letter))
                    }
                }
            }

            override fun onLetterReleased() {
                letterText.visibility = View.GONE
            }
        })

        val selections = icon
        val spinAdapter = ArrayAdapter<Any>(activity, R.layout.spinner_text)
        spinner.adapter = spinAdapter
        searchView.setSelections(selections)
        // Rebuilds the visible list from the current tab. It keeps targets whose name or pinyin
        // contains the keyword, ignoring case, then narrows them by the selected filter value.
        val searchListener: SearchView.OnSearchChangeListener<Int> = object : SearchView.OnSearchChangeListener<Int> {
            override fun onChange(selection: SearchView.Selection<Int>?,
                                  position: Int,
                                  keyword: String?) {
                // In signal mode the lists are re-sorted first, so the filtered result keeps
                // signal order.
                if (listening) {
                    sortTargets(currNet)
                }
                var targets: MutableList<Target> = ArrayList()
                val source = if (memberMode) members else candidates
                for (target in source) {
                    if (target.name().lowercase(Locale.getDefault()).contains(keyword!!.lowercase(Locale.getDefault()))
                            || target.getPinyin().lowercase(Locale.getDefault())
                            .contains(keyword.lowercase(Locale.getDefault()))) {
                        (targets as ArrayList<Target>).add(target)
                    }
                }
                if (selection != null) {
                    targets = CategoryList.filterByCategory(targets, selection.value)
                }

                val adapter = recyclerView.adapter
                // In signal mode the contents are replaced in place and only notified. In
                // alphabetical mode they go through the base setEntities via updateList.
                if (adapter is TargetAdapter) {
                    (adapter as TargetAdapter).updateList(targets, !listening)
                }
            }
        }
        searchView.onChange = searchListener
        val selection = searchView.getSelection<Int>()
        // Applies any preselected filter once at bind time.
        if (selection != null) {
            searchListener.onChange(selection, selections.indexOf(selection),
                    wordEdit.text.toString())
        }
        wordEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action is consumed: it just hides the keyboard, because
                // filtering already happens on every change.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    UiUtils.hideKeyboard(wordEdit.windowToken)
                    return true
                }
                return false
            }
        })
        // Switches to the members tab. It swaps the adapter data, moves the indicator and
        // re-applies the current keyword and filter to the new list.
        memberLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                memberMode = true
                val adapter = recyclerView.adapter
                if (adapter is PinyinSortAdapter<*>) {
                    (adapter as PinyinSortAdapter<*>).setEntities(members)
                    // Called with true for the members tab.
                    onModeChanged(true)
                    memberIndicator.visibility = View.VISIBLE
                    candidateIndicator.visibility = View.GONE
                    searchListener.onChange(searchView.getSelection<Int>(), spinner.selectedItemPosition,
                            wordEdit.text.toString())
                }
            }
        })
        // Mirror of the members tab handler for candidates. The add icons become visible because
        // memberMode is now false.
        candidateLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                memberMode = false
                val adapter = recyclerView.adapter
                if (adapter is PinyinSortAdapter<*>) {
                    (adapter as PinyinSortAdapter<*>).setEntities(candidates)
                    onModeChanged(false)
                    memberIndicator.visibility = View.GONE
                    candidateIndicator.visibility = View.VISIBLE
                    searchListener.onChange(searchView.getSelection<Int>(), spinner.selectedItemPosition,
                            wordEdit.text.toString())
                }
            }
        })
        // Loading is asynchronous, so the lists start empty and are filled later on the UI thread.
        loadData()
        CoreData.getInstance().networkListeners.add(networkListener)
        // The first matching state set wins. Enabled and selected text gets the theme color, while
        // enabled but unselected text gets the sub-text color.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled,
            android.R.attr.state_selected), intArrayOf(android.R.attr.state_enabled))
        val color = intArrayOf(ThemeColors.getThemeMode(),
            UiUtils.getColor(R.color.subTextColor))
        val iColor = ColorStateList(states, color)
        sortText.setTextColor(iColor)
        // Shared by the sort label and icon. Selected means alphabetical mode: titles and the side
        // index show, and the refresh loop and RSSI monitor stop. Unselected means signal mode:
        // the loop restarts, titles are removed, and network events are processed again.
        val listener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                sortText.isSelected = !sortText.isSelected
                sortIcon.setTintColor(if (sortText.isSelected) ThemeColors.getThemeMode() else UiUtils.getColor(
                    R.color.simIconDefaultColor))
                if (sortText.isSelected) {
                    val adapter = recyclerView.adapter
                    if (adapter is PinyinSortAdapter<*>) {
                        (adapter as PinyinSortAdapter<*>).showTitles()
                    }
                    sideBar.visibility = View.VISIBLE
                    refreshTask.let { handler.removeCallbacks(it) }
                    CoreData.getInstance().comms.getCommConfig().stopDetect()
                } else {
                    refreshTask.run()
                    val adapter = recyclerView.adapter
                    if (adapter is PinyinSortAdapter<*>) {
                        (adapter as PinyinSortAdapter<*>).removeTitles()
                    }
                    sideBar.visibility = View.GONE
                }
                // listening gates both the network listener and the re-sort done inside
                // searchListener.
                listening = !sortText.isSelected
                if (listening) {
                    sortTargets(currNet)
                }
                // Re-runs the search so the list reflects the new order and title state.
                val selection = searchView.getSelection<Int>()
                if (selection != null) {
                    val selectedAt = selections.indexOf(selection)
                    searchListener.onChange(selection, selectedAt, wordEdit.text.toString())
                }
            }
        }
        sortText.setOnClickListener(listener)
        sortIcon.setOnClickListener(listener)
        sortIcon.setTintColor(if (sortText.isSelected) ThemeColors.getThemeMode() else UiUtils.getColor(
            R.color.simIconDefaultColor))
        // Brings the title and side index state in line with the label's current selection at bind
        // time.
        if (sortText.isSelected) {
            val adapter = recyclerView.adapter
            if (adapter is PinyinSortAdapter<*>) {
                (adapter as PinyinSortAdapter<*>).showTitles()
            }
            sideBar.visibility = View.VISIBLE
        } else {
            val adapter = recyclerView.adapter
            if (adapter is PinyinSortAdapter<*>) {
                (adapter as PinyinSortAdapter<*>).removeTitles()
            }
            sideBar.visibility = View.GONE
        }
        // Starts the refresh loop unconditionally, even when bind finds the label already
        // selected.
        refreshTask.run()
    }

    /**
     * Hook that runs after a tab switch, with true for the members tab.
     */
    open fun onModeChanged(isAll: Boolean) {

    }

    /**
     * Gate checked after the admin check and before anything is marked pending. Returning false
     * makes the add click do nothing.
     */
    protected open fun canAdd(target: Target): Boolean {
        return true
    }

    /**
     * Same gate for the delete click.
     */
    protected open fun canRemove(target: Target): Boolean {
        return true
    }

    /**
     * Decides whether a successfully removed member returns to the candidate list. If it returns
     * false, the target disappears from both lists.
     */
    open fun canToggle(target: Target): Boolean {

        return true
    }

    /**
     * Replaces the candidate list. The adapter is refreshed only while the candidate tab is shown.
     * Nothing, counts included, is updated before bind has installed the adapter.
     */
    fun updateCandidates(targets: List<Target>) {
        candidates.clear()
        candidates.addAll(targets)
        val adapter = recyclerView.adapter
        if (adapter is TargetAdapter) {
            if (!memberMode) {
                (adapter as TargetAdapter).setEntities(candidates)
            }
            updateCounts()
        }
    }

    /**
     * True in signal-sort mode. The sort toggle sets it to false while alphabetical mode is on.
     */
    private var listening = true
    /**
     * Reacts only to events for the current network about a target that is already in either list.
     * It then refreshes the list on the UI thread, re-sorting first when lid is 20.
     */
    private val networkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onDeviceStatusChanged(network: GlobalNetwork?,
                                      config: NetworkConfig.DeviceBaseConfig?, lid: Int) {
            // The current network is read before delegating to super, and the local ids are
            // compared against it.
            val curr = SdkUtil.getCurrentNetwork()
            super.onDeviceStatusChanged(network, config, lid)
            if (!listening) {
                return
            }
            if (network != null && network.getLocalId() == curr?.getLocalId()) {
                if (config != null) {
                    // Membership is checked through a Target built from the event's config, using
                    // Target's own equality.
                    val target = Target(config)
                    if (candidates.contains(target) || members.contains(target)) {
                        // 信号变化时重新按信号强度排序
                        if (lid == 20) {
                            sortTargets(network)
                        }
                        postToFragment(Runnable {
                            recyclerView.adapter?.notifyDataSetChanged()
                        })
                    }
                }
            }
        }
    }

    /**
     * Reads both providers off the main thread, then swaps the field lists on the UI thread. The
     * local names shadow the fields, which is why the fields are qualified with
     * this@MemberSelector.
     */
    private fun loadData() {
        UiUtils.runOnMainThread(Runnable {
            val members = locateIcon
            val candidates = getCandidates()
            postToFragment(Runnable {
                this@MemberSelector.members.clear()
                this@MemberSelector.candidates.clear()
                this@MemberSelector.members.addAll(members)
                this@MemberSelector.candidates.addAll(candidates)
                updateCounts()
                val adapter = recyclerView.adapter
                if (adapter is PinyinSortAdapter<*>) {
                    // Feeds the adapter whichever list matches the tab open when loading finishes.
                    adapter.setEntities(if (memberMode) this@MemberSelector.members else this@MemberSelector.candidates)
                }
            })
        })
    }

    @SuppressLint("SetTextI18n")
    private fun updateCounts() {
        memberCountText.text = "(" + members.size + ")"
        candidateCountText.text = "(" + candidates.size + ")"
    }

    /**
     * Strongest signal first, with equal signals ordered by pinyin. For example, signals of -60
     * and -80 give -80 - (-60) = -20, so the -60 target sorts first. Both lists are sorted in
     * place, and the adapter reads the same list objects.
     */
    private fun sortTargets(network: GlobalNetwork) {
        val comparator = Comparator { t1: Target, t2: Target ->
            val rssi1 = network.getSignal(t1.uniId())
            val rssi2 = network.getSignal(t2.uniId())
            return@Comparator if (rssi1 == rssi2) {
                t1.getPinyin().compareTo(t2.getPinyin())
            } else {
                rssi2.compareTo(rssi1)
            }
        }
        members.sortWith(comparator)
        candidates.sortWith(comparator)
    }

    /**
     * The uniId here is the owner id given to bind. Each row's own id shadows it inside
     * onBindEntityViewHolder, so the requests name the owner explicitly.
     */
    private inner class TargetAdapter(private val currNet: GlobalNetwork,
                                      private val uniId: UniId,
                                      entities: ArrayList<Target>) :
            PinyinSortAdapter<RecyclerView.ViewHolder>(entities) {

        override fun onCreateTitleViewHolder(group: ViewGroup, viewType: Int): TextViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_letter,
                group, false)
            return TextViewHolder(view)
        }

        override fun onCreateEntityViewHolder(group: ViewGroup, viewType: Int): TargetViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_sim_edit_room,
                group, false)
            return TargetViewHolder(view)
        }

        override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder,
                                           entity: PinyinSortAdapter.TitleEntity, position: Int) {
            val textView = (holder as TextViewHolder).getTextView()
            textView.text = entity.title.uppercase(Locale.getDefault())
        }

        override fun onBindEntityViewHolder(holder: RecyclerView.ViewHolder,
                                            entity: PinyinEntity,
                                            position: Int) {
            // The parameter is shadowed by the cast holder, so everything below uses the row's own
            // view references.
            val holder = holder as TargetViewHolder
            val target = entity as Target

            val name: String
            val uniId: UniId
            // Devices show the locate control and divider only for light types, while groups
            // always show them. Any other subject returns early without binding.
            if (target.isDevice()) {
                val config = target
                        .subject as NetworkConfig.DeviceBaseConfig
                name = config.deviceName
                uniId = config.devId
                val gone: Int
                val type = config.type
                if (NetworkConfig.DeviceTypes.LightTypes.isLight(type)) {
                    gone = View.VISIBLE
                } else {
                    gone = View.GONE
                }
                holder.lineView.visibility = gone
                holder.locateIcon.visibility = gone
                Global.imageLoader.loadDeviceIcon(config, holder.icon)
            } else if (target.isGroup()) {
                val group = target.subject as NetworkConfig.ContentTrans
                name = group.name
                uniId = group.groupId
                Global.imageLoader.loadGroupIcon(group, holder.icon)
                holder.lineView.visibility = View.VISIBLE
                holder.locateIcon.visibility = View.VISIBLE
            } else {
                return
            }
            val inProgress = pendingUniIds.contains(uniId)
            holder.progressBar.visibility = if (inProgress) View.VISIBLE else View.GONE
            // Add appears only on the candidate tab and delete only on the member tab, and neither
            // appears while a request is pending.
            holder.addIcon.visibility = if (!memberMode && !inProgress) View.VISIBLE else View.GONE
            holder.deleteIcon.visibility = if (memberMode && !inProgress) View.VISIBLE else View.GONE
            holder.nameText.text = name
            val rssi = currNet.getSignal(uniId)
            // A signal at or below -127 hides the text. For example, -127 is hidden and -126.5
            // shows "Rssi: -126.50".
            holder.rssiText.visibility = if (rssi <= -127) View.GONE else View.VISIBLE
            holder.rssiText.text = String.format("Rssi: %.2f", rssi)

            // The listener is set to null on the candidate tab, so a recycled holder cannot fire a
            // stale remove.
            holder.deleteIcon.setOnClickListener(if (memberMode) object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (!SdkUtil.checkAdminPermission(true)) {
                        return
                    }
                    if (!canRemove(target)) {
                        return
                    }
                    // Marked pending before sending, so a rebind during the request still shows
                    // progress.
                    pendingUniIds.add(uniId)
                    holder.progressBar.visibility = View.VISIBLE
                    v.visibility = View.GONE
                    val trans = createRemoveRequest(this@TargetAdapter.uniId,
                        uniId)
                    // This listener receives the final result for success as well as failure,
                    // which is why it checks for the ok code. The toast shows the code's message
                    // either way.
                    trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                        override fun onError(trans: NetTrans?,
                                             errorCode: Int,
                                             location: String?) {
                            UiUtils.showToastText(ErrorCodeNames
                                    .getMessage(errorCode), false)
                            // List changes happen on the UI thread. On success the target leaves
                            // members and returns to candidates only if canToggle allows it. On
                            // failure the icons are restored.
                            postToFragment(Runnable {
                                pendingUniIds.remove(uniId)
                                if (errorCode == ErrorCodes.CommonCodes.ok) {
                                    val backToCandidates = canToggle(target)
                                    members.remove(target)
                                    if (backToCandidates) {
                                        candidates.add(target)
                                    }
                                    updateCounts()
                                    // Resets the adapter to the visible list so the moved row
                                    // disappears and the counts stay in line.
                                    setEntities(if (memberMode) members else candidates)
                                } else {
                                    holder.deleteIcon.visibility = View.VISIBLE
                                    holder.progressBar.visibility = View.GONE
                                }
                            })
                        }
                    })
                    SdkUtil.sendRequest(trans)
                }
            } else
                null)

            // Same flow as removal in reverse: on success the target moves from candidates to
            // members and onTargetAdded runs.
            holder.addIcon.setOnClickListener(if (!memberMode) object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (!SdkUtil.checkAdminPermission(true)) {
                        return
                    }
                    if (!canAdd(target)) {
                        return
                    }
                    pendingUniIds.add(uniId)
                    holder.progressBar.visibility = View.VISIBLE
                    v.visibility = View.GONE
                    val trans = createAddRequest(this@TargetAdapter.uniId,
                        uniId)
                    trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                        override fun onError(trans: NetTrans?,
                                             errorCode: Int,
                                             location: String?) {
                            UiUtils.showToastText(ErrorCodeNames
                                    .getMessage(errorCode), false)
                            postToFragment(Runnable {
                                pendingUniIds.remove(uniId)
                                if (errorCode == ErrorCodes.CommonCodes.ok) {
                                    candidates.remove(target)
                                    members.add(target)
                                    onTargetAdded(target)
                                    updateCounts()
                                    setEntities(if (memberMode) members else candidates)
                                } else {
                                    // v is the add icon captured at click time, so this restores
                                    // that view even if the holder has been rebound since.
                                    v.visibility = View.VISIBLE
                                    holder.progressBar.visibility = View.GONE
                                }
                            })
                        }
                    })
                    SdkUtil.sendRequest(trans)
                }
            } else
                null)
            // Flashes the target through its short id: on immediately, off at 500 ms, on again at
            // 1000 ms. The delayed steps are skipped if the fragment is gone.
            holder.locateIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    UiUtils.zoomView(v)
                    SdkUtil.setSwitch(currNet.getShortId(uniId), true)
                    postToFragmentDelayed(Runnable {
                        SdkUtil.setSwitch(currNet.getShortId(uniId), false)
                    }, 500)
                    postToFragmentDelayed(Runnable {
                        SdkUtil.setSwitch(currNet.getShortId(uniId), true)
                    }, 1000)
                }
            })
        }

        /**
         * Title ids come from their hash, while target ids come from longHashCode combined with
         * the position. Anything else falls back to the position.
         */
        override fun getItemId(position: Int): Long {
            if (entities[position] is PinyinSortAdapter.TitleEntity) {
                return entities[position].hashCode().toLong()
            }
            return if (entities[position] is Target) {
                val target = entities[position] as Target
                target.longHashCode(position.toLong())
            } else {
                position.toLong()
            }
        }

        /**
         * Every external setEntities call takes the reset path in updateList.
         */
        override fun setEntities(entities: List<PinyinEntity>) {
            updateList(entities, true)
        }

        /**
         * With reset true the base class handles the new entities. Otherwise the backing list is
         * swapped in place and the whole list is redrawn without going through the base
         * setEntities.
         */
        fun updateList(entities: List<PinyinEntity>, reset: Boolean) {
            if (reset) {
                super.setEntities(entities)
            } else {
                this.entities.clear()
                this.entities.addAll(entities)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * View references for one row of the item_sim_edit_room layout, looked up once when the holder
     * is created.
     */
    private inner class TargetViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

        val icon: ImageView = itemView.findViewById(R.id.iv_icon)
        val nameText: TextView = itemView.findViewById(R.id.tv_name)
        val rssiText: TextView = itemView.findViewById(R.id.tvRssi)
        val locateIcon: ImageView = itemView.findViewById(R.id.iv_locate)
        val addIcon: TintImageView = itemView.findViewById(R.id.iv_add)
        val progressBar: ProgressBar = itemView.findViewById(R.id.pb)
        val deleteIcon: ImageView = itemView.findViewById(R.id.iv_delete)
        val lineView: View = itemView.findViewById(R.id.line)

    }

    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    /**
     * Runs on the fragment's UI thread. If the fragment has been collected, the runnable is
     * silently dropped.
     */
    private fun postToFragment(runnable: Runnable) {
        fragmentRef.get()?.runOnUiThread(runnable)
    }

    /**
     * Same as postToFragment but delayed by delayMillis, with the same drop rule when the fragment
     * is gone.
     */
    private fun postToFragmentDelayed(runnable: Runnable, delayMillis: Long) {
        fragmentRef.get()?.postDelayedTask(runnable, delayMillis)
    }

    companion object {
        /**
         * Length in milliseconds of each RSSI monitor session, and also the delay between refresh
         * runs.
         */
        private const val ENABLE_TIMEOUT_DURATION = 6000L

    }
}
