/*
 * Shows a virtual infrared remote as a grid of keys and lets a network manager teach it new keys
 * through the gateway's IR device. A load step resolves the virtual device config and its parent
 * device and registers learnedCallback on that device. renderRemote then fills normalKeys (keys
 * already stored) and learnKeys (every slot) and copies one of them into displayKeys for the
 * shared adapter. In learn mode a key tap calls sendTimer and sets pendingKey; a device report
 * equal to pendingKey.learnTime gets the key named if needed, sent as a device-modify transaction,
 * merged into the config and re-rendered. Outside learn mode a tap replays a stored key with
 * sendDelay.
 */
package com.oe.platform.android.styles.sim

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.EditTextDialog
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig.CommProperty
import com.ws.up.frame.network.NetworkConfig.CommProperty.IrKeyEntry
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig
import com.ws.utils.ValueCallback
import com.ws.utils.logging.Logger
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import kotlin.math.abs

class CustomRemoteFragment : TitleBarFragment() {

    private var messageDialog: MessageDialog? = null
    private var timeoutDialog: MessageDialog? = null
    private var nameDialog: EditTextDialog? = null
    private var virtualRemote: DeviceBaseConfig? = null // itself is a virtual device
    private var irRemote: BaseDevice? = null // gateway's ir remote which send and learn ir keys
    private var isLearning = false
    private var progressDialog: ProgressDialog? = null
    private var pendingKey: IrKeyEntry? = null // the key currently waiting to be learned or queried
    private val normalKeys: java.util.ArrayList<String> = java.util.ArrayList<String>()
    private val learnKeys = ArrayList<String>()
    /**
     * Keyed by slot name such as n3, home or c0. renderRemote replaces it from the virtual
     * remote's property, and saveLearnedKey changes it in place.
     */
    private var irKeyMap: MutableMap<String, IrKeyEntry> = HashMap()
    private var supportCount = -1 // the brand ir key support count on irRemote
    /**
     * displayKeys is the adapter's backing list, so it is always cleared and refilled in place,
     * then followed by notifyDataSetChanged, never replaced.
     */
    private val displayKeys = java.util.ArrayList<String>()
    private val keyAdapter = MultiTypeAdapter(displayKeys)

    // when timeout, show a message
    private val timeoutRunnable = Runnable { this.context?.let { showTimeoutDialog(it) } }



   /**
    * Registered as the gateway device's byte listener. Only a value equal to the pending key's
    * learnTime counts as the answer: with learnTime 5, a report of 5 completes learning, while 7
    * or null is ignored and the wait goes on.
    */
   private val learnedCallback = ValueCallback<Int> { value ->
       postIfAlive {
           // pendingKey is null after a timeout, so a late answer is dropped.
           val key = pendingKey ?: return@postIfAlive
           // if is the answered key, save it to the current remote device
           if (value != null && value.toLong() == key.learnTime) {
               timeoutDialog?.dialog?.dismiss()
               cancelTask(timeoutRunnable)
               // Only custom c slots without a name ask the user for one. Numbered, home, back and
               // OK/direction keys are saved with whatever name they already have.
               if (key.name.isEmpty() && key.key.startsWith("c")) {
                   promptKeyName(key)
               } else {
                   saveLearnedKey(key) // previous key name
               }
           }
        }
   }

    /**
     * Leaves learn mode: the button label flips back and only stored keys are listed.
     */
    private fun showNormalKeys() {
        view?.findViewById<TextView>(R.id.tvLearn)?.setText(R.string.learn_new_key) // to learn mode
        displayKeys.clear()
        displayKeys.addAll(normalKeys)
        isLearning = false
        keyAdapter.notifyDataSetChanged()
        // The empty hint shows only when no key has been stored yet.
        view?.findViewById<TextView>(R.id.tvNone)?.visibility = (if (normalKeys.isEmpty() && !isLearning) View.VISIBLE else View.GONE)
    }

    /**
     * Enters learn mode and lists all 25 slots. The empty hint is always hidden here because
     * isLearning is already true when the visibility is computed.
     */
    private fun showLearnKeys() {
        view?.findViewById<TextView>(R.id.tvLearn)?.setText(R.string.stop_learning) // exit learn mode
        displayKeys.clear()
        displayKeys.addAll(learnKeys)
        isLearning = true
        keyAdapter.notifyDataSetChanged()
        view?.findViewById<TextView>(R.id.tvNone)?.visibility = (if (normalKeys.isEmpty() && !isLearning) View.VISIBLE else View.GONE)
    }

    /**
     * Ends a learning attempt that got no answer. The progress dialog is closed, and the reused
     * timeout dialog shows with only its confirm button. pendingKey is cleared so learnedCallback
     * ignores later reports.
     */
    private fun showTimeoutDialog(context: Context) {
        progressDialog?.dismiss()
        if (timeoutDialog == null) {
            timeoutDialog = MessageDialog(context)
        }
        timeoutDialog!!.setTitle(R.string.cozy_tips)
        timeoutDialog!!.setMessage(R.string.learning_ir_key_timout)
        timeoutDialog!!.setCancelVisible(false)
        timeoutDialog!!.setButtonListener(TimeoutDismissListener.instance)
        timeoutDialog!!.show()
        pendingKey = null
    }

    /**
     * Stateless, so one shared instance serves every timeout dialog.
     */
    private class TimeoutDismissListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            val instance = TimeoutDismissListener()
        }

    }

    /**
     * Rebuilds both key lists from the config's IR key map in a fixed order: n1..n9, n0, home,
     * back, ok, c0..c11. learnKeys always gets all 25 slots. normalKeys gets only slots present in
     * the map, except that ok is listed when any of ok, u, d, l or r is stored, since all five
     * share one cell. Example: a map holding n2, u and c4 gives normalKeys n2, ok, c4.
     */
    private fun renderRemote(virtualRemote: DeviceBaseConfig) {
        view?.findViewById<TextView>(R.id.tvTitle)?.text = virtualRemote.deviceName
        val prop: CommProperty = virtualRemote.prop
        irKeyMap = prop.getIrKeyMap()
        Logger.debug(getFragmentName(), virtualRemote.prop.toString())
        Logger.debug(getFragmentName(), irKeyMap.toString())
        normalKeys.clear()
        learnKeys.clear()
        for (i in 1..9) {
            val keyName = "n$i"
            if (irKeyMap.containsKey(keyName)) {
                normalKeys.add(keyName)
            }
            learnKeys.add(keyName)
        }
        if (irKeyMap.containsKey("n0")) {
            normalKeys.add("n0")
        }
        learnKeys.add("n0")
        if (irKeyMap.containsKey("home")) {
            normalKeys.add("home")
        }
        learnKeys.add("home")
        if (irKeyMap.containsKey("back")) {
            normalKeys.add("back")
        }
        learnKeys.add("back")
        if (irKeyMap.containsKey("ok") || irKeyMap.containsKey("l") ||
            irKeyMap.containsKey("r") || irKeyMap.containsKey("u") || irKeyMap.containsKey("d")) {
            normalKeys.add("ok")
        }
        learnKeys.add("ok")
        for (i in 0..11) {
            val keyName = "c$i"
            if (irKeyMap.containsKey(keyName)) {
                normalKeys.add(keyName)
            }
            learnKeys.add(keyName)
        }
        displayKeys.clear()
        // Keeps whichever mode is current, so a re-render after saving in learn mode stays in
        // learn mode.
        displayKeys.addAll(if (isLearning) learnKeys else normalKeys)
        keyAdapter.notifyDataSetChanged()
        view?.findViewById<TextView>(R.id.tvNone)?.visibility = (if (normalKeys.isEmpty() && !isLearning) View.VISIBLE else View.GONE)
    }

    /**
     * Asks for a name for a newly learned custom key, and does nothing when the fragment has no
     * context. The progress dialog is closed here because saving only starts after the user
     * confirms.
     */
    private fun promptKeyName(key: IrKeyEntry) {
        context?.let {
            if (nameDialog == null) nameDialog = EditTextDialog(it)
            progressDialog?.dismiss()
            nameDialog!!.setTitle(R.string.name_the_key)
            val prompt: String = UiUtils.getStringRes(R.string.name_the_key_benifit)
            nameDialog!!.setMessage(prompt)
            nameDialog!!.showEditText()
            nameDialog!!.setButtonListener(DialogInterface.OnClickListener { dialog, which ->
                if (which == 0) {
                    dialog.dismiss()
                    return@OnClickListener
                }
                val name = nameDialog!!.getInputText(2)
                // An empty name keeps the dialog open with a toast instead of saving.
                if (name.isEmpty()) {
                    UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                    return@OnClickListener
                }
                key.name = name
                saveLearnedKey(key) // input key name
                dialog.dismiss()
            })
            nameDialog!!.showDialog()
        }
    }

    /**
     * Shows a tips dialog with a single dismiss button and returns it, or null when the fragment
     * has no context.
     */
    private fun showMessageDialog(message: String): MessageDialog? {
        this.context?.let {
            val dialog = messageDialog ?: MessageDialog(it)
            dialog.setTitle(R.string.cozy_tips)
            dialog.setMessage(message)
            dialog.setCancelVisible(false)
            dialog.setButtonListener(MessageDismissListener.instance)
            dialog.show()
            return dialog
        }
        return null
    }

    private fun showResMessageDialog(resId: Int): MessageDialog? {
        val message: String = UiUtils.getStringRes(resId)
        return showMessageDialog(message)
    }

    override fun createTitleBar(): RelativeLayout? {
        return view?.findViewById<RelativeLayout>(R.id.rlTitle)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        // The layout root must be a LinearLayout, as the cast requires.
        return inflater.inflate(R.layout.frag_sim_custom_remote, container, false) as LinearLayout
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)
        // back but learn mode means exit learn mode
        view?.findViewById<TintImageView>(R.id.ivBack)?.setOnClickListener {
            if (!isLearning) {
                popBackStackSafely()
            } else {
                showNormalKeys()
            }
        }
        // to learn mode or exit learn mode
        view?.findViewById<TextView>(R.id.tvLearn)?.setOnClickListener {
            // Learn mode is reachable only when the current user manages the network; a null
            // network counts as not.
            if (network?.isSelfManager == true) {
                if (isLearning) {
                    showNormalKeys()
                } else {
                    showLearnKeys()
                }
            } else {
                UiUtils.showShortToastRes(R.string.admin_permission_req)
            }
        }
        // the OK key and its direction keys use their own binder
        keyAdapter.register(String::class.java)
                .to(KeyItemBinder(), OkItemBinder())
                .withClassLinker(object : ClassLinker<String> {
                    override fun index(position: Int, t: String): Class<out ItemViewBinder<String, *>> {
                        return if ("ok" == t) OkItemBinder::class.java else KeyItemBinder::class.java
                    }
                })

        val rv = requireView().findViewById<RecyclerView>(R.id.rv)
        // Four columns. The OK cluster takes a whole row (span 4) and every other key one cell, so
        // the keys before and after it wrap in rows of four.
        val layoutManager: GridLayoutManager = com.oe.platform.android.widget.replace.GridLayoutManager(rv.context, 4)
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val item = displayKeys[position]
                return if ("ok" == item) {
                    4
                } else {
                    1
                }
            }
        })
        view?.findViewById<RecyclerView>(R.id.rv)?.layoutManager = layoutManager
        view?.findViewById<RecyclerView>(R.id.rv)?.addItemDecoration(KeySpacingDecoration())
        view?.findViewById<RecyclerView>(R.id.rv)?.adapter = keyAdapter
        // Starts the load once the grid is wired up, so the first render has an adapter to notify.
        onShown()
    }

    /**
     * Writes one key into the virtual remote. The key goes into irKeyMap in place, overwriting any
     * entry in the same slot, and then the whole map is sent as a device-modify transaction
     * handled by LearnCallback. Does nothing until the load has set virtualRemote.
     */
    fun saveLearnedKey(keyConfig: IrKeyEntry) {
        val deviceConfig = virtualRemote ?: return

        // Starts from an empty property so that the transaction carries only the IR key map.
        val modify = CommProperty("{}")
        irKeyMap.put(keyConfig.key, keyConfig)
        modify.setIrKeyMap(irKeyMap)
        Logger.debug(getFragmentName(), keyConfig.toString())
        Logger.debug(getFragmentName(), modify.toString())
        val trans: NetTrans = NetTrans.TransDeviceModify(deviceConfig.devId, modify)
        trans.setListener(LearnCallback(deviceConfig, modify))
        executeAdminTrans(trans)
    }

    /**
     * Keeps the config and the sent change so the result handler can fold the change back into the
     * config.
     */
    inner class LearnCallback(config: DeviceBaseConfig, modify: CommProperty) : TransactionQueue.ErrorListener<NetTrans?> {
        private val config: DeviceBaseConfig
        private val modify: CommProperty

        /**
         * Handles the result of the modify transaction.
         *
         * @param error      error code of trans
         * @param errorDesc not used
         */
        override fun onError(trans: NetTrans?, error: Int, errorDesc: String?) {
            // The result is handed to postIfAlive and is processed in LearnResultRunnable, not
            // here.
            postIfAlive(LearnResultRunnable(error))
        }

        init {
            this.config = config
            this.modify = modify
        }

        inner class LearnResultRunnable(error: Int) : Runnable {
            private val error: Int
            override fun run() {
                // Closes the progress dialog left open since the learning tap, then reports
                // success or the error text with its code.
                progressDialog?.dismiss()
                if (error != TransactionQueue.ERROR_NONE) {
                    showMessageDialog(ErrorCodeNames.getMessage(error) + ": " + error)
                } else {
                    showResMessageDialog(R.string.operate_success)
                }
                // The sent change is merged into the config's property whatever the outcome, and
                // renderRemote then rebuilds the lists from it.
                config.prop.setJsonMap(modify.getJsonMap())
                renderRemote(config)
            }

            init {
                this.error = error
            }
        }
    }

    /**
     * Binds every slot except ok as a single text cell.
     */
    inner class KeyItemBinder : ItemViewBinder<String, TextKeyHolder>() {

        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): TextKeyHolder {
            return TextKeyHolder(inflater.inflate(R.layout.item_ir_key, parent, false))
        }

        override fun onBindViewHolder(holder: TextKeyHolder, item: String) {
            val key: IrKeyEntry? = irKeyMap[item]
            val textView: TextView = holder.getTextView()
            // Labels: n3 shows 3, home and back use fixed strings, and c slots show their stored
            // name or the undefined string.
            val keyName: String? = when {
                item.startsWith("n") -> item.substring(1)
                item == "home" -> UiUtils.getStringRes(R.string.home)
                item == "back" -> UiUtils.getStringRes(R.string.back)
                else -> {
                    key?.name ?: UiUtils.getStringRes(R.string.undefine)
                }
            }

            textView.text = keyName
            // In learn mode the tap starts learning. Otherwise it replays a stored key and does
            // nothing for an empty slot. Nothing happens before the load has set irRemote.
            holder.itemView.setOnClickListener(View.OnClickListener {
                UiUtils.zoomView(it)
                val remote = irRemote ?: return@OnClickListener
                if (isLearning) {
                    if (key == null) { // learning the given key
                        val network = network
                        // An empty slot first asks the network for an index. A negative index
                        // stops here, so no new key is pending and the progress dialog stays until
                        // the timeout closes it. Otherwise the index is sent and becomes the new
                        // entry's learnTime.
                        network?.findFreeSlot(remote.uniId, ValueCallback<Int> { value ->
                            if (value < 0) return@ValueCallback
                            remote.sendTimer(0, 40, value)
                            val newKey = IrKeyEntry().also {
                                it.key = item
                                it.learnTime = value.toLong()
                            }
                            pendingKey = newKey
                        })
                    } else {
                        // An already stored key is relearned under its own learnTime.
                        pendingKey = key
                        remote.sendTimer(0, 40, key.learnTime.toInt())
                    }
                    // The dialog cannot be cancelled, so it stays open until the key is named or
                    // saved, or the 40-second timeout fires.
                    if (progressDialog == null) progressDialog = ProgressDialog(it.context)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setMessage(UiUtils.getStringRes(R.string.learning_ir_key))
                    progressDialog!!.show()
                    postDelayedTask(timeoutRunnable, 40000L)
                } else {
                    key?.let { ir -> // test
                        remote.sendDelay(ir.learnTime.toInt())
                    }
                }
            })
        }

    }

    class TextKeyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The item layout's root must itself be the TextView.
         */
        private val textView: TextView = itemView as TextView

        fun getTextView(): TextView {
            return textView
        }

    }

    /**
     * Binds the single ok cell, which holds the OK key and the four direction keys.
     */
    inner class OkItemBinder : ItemViewBinder<String, OkKeyHolder>() {

        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): OkKeyHolder {
            return OkKeyHolder(inflater.inflate(R.layout.item_ir_key_ok, parent, false))
        }

        override fun onBindViewHolder(holder: OkKeyHolder, item: String) {
            val items = arrayOf(
                "ok",
                "u",
                "d",
                "l",
                "r")
            val views = arrayOf<View>(
                holder.getOkView(),
                holder.getUpView(),
                holder.getDownView(),
                holder.getLeftView(),
                holder.getRightView())
            // Maps the touched view back to its slot by its position in views; for example, the
            // down icon at index 2 gives d. It then takes the same learn or replay steps as
            // KeyItemBinder.
            val clickListener = View.OnClickListener { v ->
                val index = views.indexOf(v)
                if (index < 0) return@OnClickListener
                val key = items[index]
                val ir = irKeyMap[key]

                val remote = irRemote ?: return@OnClickListener
                if (isLearning) {
                    if (ir == null) { // learning the given key
                        val network = network
                        network?.findFreeSlot(remote.uniId, ValueCallback<Int> { value ->
                            if (value < 0) return@ValueCallback
                            remote.sendTimer(0, 40, value)
                            val newKey = IrKeyEntry().also {
                                it.key = key
                                it.learnTime = value.toLong()
                            }
                            pendingKey = newKey
                        })
                    } else {
                        pendingKey = ir
                        remote.sendTimer(0, 40, ir.learnTime.toInt())
                    }
                    if (progressDialog == null) progressDialog = ProgressDialog(v.context)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setMessage(UiUtils.getStringRes(R.string.learning_ir_key))
                    progressDialog!!.show()
                    postDelayedTask(timeoutRunnable, 40000L)
                } else {
                    ir?.let { entry -> // test
                        remote.sendDelay(entry.learnTime.toInt())
                    }
                }
            }
            // Lets only opaque pixels of each image count as a hit. The touched pixel is read from
            // a copy of the view's drawing cache. The view dims to half alpha while pressed, and
            // the click runs on ACTION_UP. Returning false for transparent pixels leaves the event
            // unconsumed.
            val touchListener = View.OnTouchListener { v: View, event: MotionEvent ->
                val bitmap: Bitmap = Bitmap.createBitmap(v.drawingCache)
                // abs turns a negative coordinate such as -3 into 3, and the bounds check below
                // drops anything beyond the bitmap.
                val evX = abs(event.x.toInt())
                val evY = abs(event.y.toInt())
                var perform = false
                if (evX < bitmap.width && evY < bitmap.height) {
                    val pixel = bitmap.getPixel(evX, evY)
                    perform = pixel != Color.TRANSPARENT
                    v.alpha = if (perform && event.action != MotionEvent.ACTION_UP) 0.5f else 1.0f
                    if (perform && event.action == MotionEvent.ACTION_UP) {
                        clickListener.onClick(v)
                        Logger.debug(getFragmentName(), v.id.toString() + " perform onclick!")
                    }
                }
                // The copied bitmap is freed on every event.
                bitmap.recycle()
                perform
            }
            for (v in views) {
                // The touch listener reads pixels from each view's drawing cache, so caching is
                // switched on here.
                v.isDrawingCacheEnabled = true
                v.setOnTouchListener(touchListener)
            }
        }
    }

    /**
     * The getters are only called after construction, so declaring the view fields below them
     * still works.
     */
    class OkKeyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun getOkView(): TextView {
            return okText
        }

        fun getUpView(): ImageView {
            return upIcon
        }

        fun getDownView(): ImageView {
            return downIcon
        }

        fun getLeftView(): ImageView {
            return leftIcon
        }

        fun getRightView(): ImageView {
            return rightIcon
        }

        private val okText: TextView = itemView.findViewById(R.id.tvOk)
        private val upIcon: ImageView = itemView.findViewById(R.id.ivUp)
        private val downIcon: ImageView = itemView.findViewById(R.id.ivDown)
        private val leftIcon: ImageView = itemView.findViewById(R.id.ivLeft)
        private val rightIcon: ImageView = itemView.findViewById(R.id.ivRight)

    }

    /**
     * Sets the gaps between grid cells. Every cell gets spacing below it, and the first
     * topRowCount positions also get it above. Ordinary keys get half the spacing on each side, so
     * neighbours end up a full spacing apart: 6 + 6 for the default 12 dp.
     */
    inner class KeySpacingDecoration(private val spacing: Int = UiUtils.dpToPx(12f), private val topRowCount: Int = 4) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildLayoutPosition(view)
            outRect.bottom = spacing
            // exclude OK key
            if (pos == displayKeys.indexOf("ok")) {
                // The OK row gets no side insets, and spacing above only when it is the first
                // item.
                if (pos == 0) {
                    outRect.top = spacing
                }
                return
            }
            if (pos < topRowCount) {
                outRect.top = spacing
            }
            outRect.left = spacing / 2
            outRect.right = spacing / 2
        }

    }

    override fun onShown() {
        super.onShown()
        runBackgroundTask(LoadRemoteTask())
    }

    /**
     * Turns the fragment's required uniId argument into the virtual remote config and its parent
     * device, the gateway's IR device. If the network, the config or the parent cannot be found,
     * nothing is stored and the grid is never rendered.
     */
    inner class LoadRemoteTask : Runnable {

        override fun run() {
            val uniId = UniId(arguments!!.getString("uniId"))
            var network: GlobalNetwork? = this@CustomRemoteFragment.network
            if (network == null) {
                network = getCurrentNetwork()
            }
            if (network != null) {
                val config: DeviceBaseConfig? = network.getConfigOrLocal(uniId)
                config?.let {
                    val remote = network.getDeviceOf(config.parentId)
                    remote?.let {
                        virtualRemote = config
                        irRemote = remote
                        // From here on, learning answers arrive in learnedCallback until
                        // onDestroyView clears it.
                        remote.setByteListener(learnedCallback)
                        val prop: CommProperty = remote.currentConfig().prop
                        supportCount = prop.getIrKeySupport()
                        // A negative count means the count is not yet known. Device status is
                        // queried first, and rendering waits for LoadCountCallback.
                        if (supportCount < 0) {
                            network.queryStatusById(remote.shortId, LoadCountCallback(config))
                        } else {
                            postIfAlive(RenderRemoteRunnable(config))
                        }
                    }
                }
            }
        }

        inner class LoadCountCallback(config: DeviceBaseConfig) : ValueCallback<Int> {

            private val config: DeviceBaseConfig = config

            override fun onValue(value: Int) {
                postIfAlive(LoadCountRunnable(value))
            }

            inner class LoadCountRunnable(count: Int) : Runnable {

                override fun run() {
                    // A count of zero or less is reported as abnormal, but the remote is rendered
                    // either way.
                    if (count > 0) { // supported device
                        supportCount = count
                    } else {
                        showResMessageDialog(R.string.ir_key_support_count_abnormal)
                    }
                    renderRemote(config)
                }

                private val count: Int = count

            }
        }

        inner class RenderRemoteRunnable(private val config: DeviceBaseConfig) : Runnable {

            override fun run() {
                renderRemote(config)
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches learnedCallback so the device stops calling into this fragment once its view is
        // gone.
        irRemote?.setByteListener(null)
    }

    /**
     * Stateless, so one shared instance serves every tips dialog.
     */
    private class MessageDismissListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            val instance = MessageDismissListener()
        }

    }

}
