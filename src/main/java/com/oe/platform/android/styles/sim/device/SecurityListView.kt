/*
 * Shows a sectioned RecyclerView of cameras and security triggers, followed by an add row, and
 * lets the user create, edit, enable, disable and delete triggers. updateData fills the backing
 * lists and flattens them into listItems. The MultiTypeAdapter renders each element of listItems
 * by choosing a binder from the element's class. Network events reach networkListener, are posted
 * through handler, and patch the same lists in place. Server writes go through sendRequest, which
 * shows a progress dialog and runs its own result handling ahead of each request's own listener.
 * stop must be called to unregister the listener added at construction.
 */
package com.oe.platform.android.styles.sim.device

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.App
import com.oe.platform.android.activity.MainActivity
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.SecurityItem
import com.oe.platform.android.v.MainThreadTask
import com.oe.platform.android.styles.sim.SimEditSecurityFragment
import com.oe.platform.android.util.AppDiagnostics
import com.oe.platform.android.util.PermissionUtil
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.TimeFormatUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.CoreData
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig.CreateItem
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig
import com.ws.up.frame.network.NetworkConfig.ExtensionInfo
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.ErrorCodes
import com.ws.utils.http.HttpCallback
import com.ws.utils.http.HttpResponse
import com.ws.utils.logging.Logger

import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter

import java.util.concurrent.atomic.AtomicInteger

internal class SecurityListView(
  val inflater: LayoutInflater,
  group: ViewGroup
) : MainThreadTask() {
  private val tag: String = SecurityListView::class.java.simpleName
  private val recyclerView: RecyclerView = inflater.inflate(
      R.layout.page_sim_security_device, group, false
  ) as RecyclerView
  /**
   * Flat row list that the adapter holds by reference. Every change to it must be followed by a
   * notify call, or the RecyclerView will not redraw.
   */
  private val listItems = arrayListOf<Any>()
  /**
   * Kept separately from listItems so that network events can find which rows belong to a camera
   * or a trigger before removing those rows from listItems.
   */
  private val cameras = arrayListOf<DeviceBaseConfig>()
  private val securities = arrayListOf<SecurityItem>()
  /**
   * Nothing here changes this value, so updateData always appends the boxed Int 0, and
   * AddItemBinder draws that element as the add row.
   */
  private var sectionCount = 0
  /**
   * Maps a device id to its item count. updateData replaces this field with the caller's map by
   * reference, so writes made on the deletion path also land in the caller's map.
   */
  private var itemCounts = hashMapOf<UniId, Int>()
  private val adapter = MultiTypeAdapter()
  /**
   * Created on the first request and reused for every later one.
   */
  private var progressDialog: ProgressDialog? = null
  private val cameraTitle: String = UiUtils.getStringRes(R.string.camera_list)
  private val securityTitle: String = UiUtils.getStringRes(R.string.security_list)

  init {
    AtomicInteger(0)
  }

  /**
   * Declared before the second init block because property initializers and init blocks run in
   * textual order; the listener must already exist when that block registers it.
   */
  private val networkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
    override fun onCreateItemRemoved(network: GlobalNetwork?, trigger: CreateItem?) {
      super.onCreateItemRemoved(network, trigger)
      if (network == null || trigger == null) {
        return
      }
      // Each handler posts its work through handler, so the lists and the adapter are changed from
      // the handler's thread rather than from the network callback.
      handler.post(
          Runnable {
            // Matches by CreateItem equality, so only the first security row holding an equal
            // trigger is removed.
            val item = securities.firstOrNull { trigger == it.item }
            if (item != null) {
              securities.remove(item)
              listItems.remove(item)
              adapter.notifyDataSetChanged()
            }
          }
      )
    }

    override fun onDeviceRemoved(network: GlobalNetwork?, device: DeviceBaseConfig?) {
      super.onDeviceRemoved(network, device)
      if (network != null && device != null) {
        handler.post(
            Runnable {
              // A removed device drops its camera row, or otherwise every security row bound to
              // that device. When neither kind of row matches, no redraw happens.
              if (cameras.contains(device)) {
                cameras.remove(device)
                listItems.remove(device)
              } else {
                val removed = arrayListOf<SecurityItem>()
                securities.forEach {
                  if (it.device == device) {
                    removed.add(it)
                  }
                }
                if (removed.isEmpty()) {
                  return@Runnable
                }
                securities.removeAll(removed)
                listItems.removeAll(removed)
              }
              adapter.notifyDataSetChanged()
            }
        )
      }
    }

    override fun onCreateItemUpdated(network: GlobalNetwork?, trigger: CreateItem?) {
      super.onCreateItemUpdated(network, trigger)
      if (network == null || trigger == null) {
        return
      }
      handler.post(
          Runnable {
            val item = securities.firstOrNull { trigger == it.item }
            if (item != null) {
              // Swaps in the updated trigger so that the row rebinds with the new schedule,
              // condition and enabled state.
              item.item = trigger
              adapter.notifyDataSetChanged()
            }
          }
      )
    }
  }

  init {
    recyclerView.setLayoutManager(LinearLayoutManager(inflater.context))
    recyclerView.addItemDecoration(UiUtils.createHorizontalDivider(inflater.context))

    // Binders are chosen by element class: DeviceBaseConfig for camera rows, String for section
    // titles, SecurityItem for trigger rows, and Int for the add row. Int is registered through
    // javaObjectType because listItems holds boxed Integers. AtomicInteger elements go to
    // EmptyAdapter.
    adapter.register(
        DeviceBaseConfig::class.java,
        DeviceAdapter()
    )
    adapter.register(
        String::class.java,
        SectionBinder()
    )
    adapter.register(
      SecurityItem::class.java,
      SecurityItemBinder()
    )
    adapter.register(
      Int::class.javaObjectType,
      AddItemBinder()
    )
    adapter.register(
      AtomicInteger::class.java,
      EmptyAdapter()
    )
    // The adapter keeps this same list, so later in-place edits are picked up without calling
    // setItems again.
    adapter.setItems(listItems)

    recyclerView.setAdapter(adapter)

    CoreData.getInstance().networkListeners.add(networkListener)
  }

  /**
   * Builds an unsaved default trigger for a device that has no trigger yet. It targets the device
   * by devId and shortId, with a condition derived from the device's resolved type. The schedule
   * runs from 0 to 86400000 ms, a full 24 hours. If building the extension info throws, the stack
   * trace is printed and the item is returned without it.
   */
  private fun buildSecurityConfig(c: DeviceBaseConfig): CreateItem {
    val d = CreateItem()
    d.srcId = c.devId
    d.srcType = "dev"
    d.srcSId = c.shortId
    d.type = "security"
    d.trigger.tagId = AppDiagnostics.mapDeviceType(c.resolvedType)
    d.trigger.apply {
      min = 1
      max = 1
    }
    d.setWindow(0, 86400000)

    try {
      d.extra = ExtensionInfo().toJson()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return d
  }

  private fun confirmDelete(item: SecurityItem) {
    // Default rows have no saved trigger, so there is nothing to delete.
    if (item.item == null) {
      return
    }
    val activity = App.currentActivity
    if (activity != null) {
      val dialog = MessageDialog(activity)
      dialog.setTitle(R.string.cozy_tips)
      dialog.setMessage(R.string.sure_to_delete_trigger)
      dialog.setButtonListener(DeleteClickListener(item, activity))
      dialog.show()
    }
  }

  /**
   * Hands the trigger to SimEditSecurityFragment through Global under its select code before opening the
   * fragment. Without network access, only the notice dialog is shown.
   */
  private fun openEditor(trigger: CreateItem) {
    if (!PermissionUtil.isNetworkAvailable(inflater.context)) {
      showInternetRequired()
      return
    }
    val activity = App.currentActivity
    val fragment = activity?.currentFragment
    if (fragment == null) {
      Logger.error(
          tag,
          "Get current fragment is null!"
      )
      return
    }
    Global.putExtra(
      SimEditSecurityFragment.getSelectRequestCode(),
        trigger
    )
    fragment.openFragment(SimEditSecurityFragment::class.java)
  }

  /**
   * 显示进度框并发送请求，完成后提示结果
   */
  private fun sendRequest(request: NetTrans) {
    // Returns silently when no activity is current, in which case no request is sent.
    val activity: MainActivity = App.currentActivity ?: return
    if (progressDialog == null) {
      progressDialog = ProgressDialog(activity)
    }
    progressDialog!!.setMessage(UiUtils.getStringRes(R.string.processing))
    progressDialog!!.setCancelable(false)
    progressDialog!!.show()
    val st = System.currentTimeMillis()
    // Reads the caller's listener before replacing it, then calls that listener after scheduling
    // the UI work. Callers must therefore set their listener before calling sendRequest.
    val callback = request.listener
    request.setListener(TransactionQueue.ErrorListener { result, code, message ->
      val offset = System.currentTimeMillis() - st
      // Delays dismissal so the dialog stays up at least one second after it was shown. For
      // example, a reply after 300 ms waits another 700 ms, while a reply after 1500 ms is handled
      // at once.
      handler.postDelayed(
          {
            if (code == ErrorCodes.CommonCodes.ok) {
              UiUtils.showShortToastRes(R.string.operate_success)
            } else {
              UiUtils.showShortToast(ErrorCodeNames.getMessage(code) + ": " + code)
            }
            progressDialog!!.setCancelable(true)
            progressDialog!!.dismiss()
          }, if (offset < 1000) 1000 - offset else 0
      )
      callback?.onError(result, code, message)
    })
    SdkUtil.sendRequest(request)
  }

  /**
   * Tells the user that network access is required. The cancel button is hidden, and the only
   * remaining button just dismisses the dialog.
   */
  private fun showInternetRequired() {
    val dialog = MessageDialog(App.currentActivity)
    dialog.setTitle(R.string.cozy_tips)
    dialog.setMessage(R.string.online_timer_action_need_internet)
    dialog.setCancelVisible(false)
    dialog.setButtonListener(DismissClickListener)
    dialog.show()
  }

  /**
   * Unregisters the listener added in init; without this call, later network events would keep
   * editing these lists.
   */
  override fun stop() {
    super.stop()
    CoreData.getInstance().networkListeners.remove(networkListener)
  }

  fun updateData(
      cameras: List<DeviceBaseConfig>, securities: List<SecurityItem>,
      itemCounts: HashMap<UniId, Int>
  ) {
    // Copies the given lists, then rebuilds listItems in a fixed order: the camera title and
    // cameras only when there are cameras, the security title always, the security items, then the
    // add row. For example, two cameras and no triggers give five rows: title, camera, camera,
    // title, add.
    this.cameras.clear()
    this.cameras.addAll(cameras)
    this.securities.clear()
    this.securities.addAll(securities)
    listItems.clear()
    if (!this.cameras.isEmpty()) {
      listItems.add(cameraTitle)
      listItems.addAll(this.cameras)
    }
    listItems.add(securityTitle)
    if (!this.securities.isEmpty()) {
      listItems.addAll(this.securities)
    }
    listItems.add(sectionCount)
    this.itemCounts = itemCounts
    adapter.notifyDataSetChanged()
  }

  override fun getView(): RecyclerView {
    return recyclerView
  }

  /**
   * Draws the trailing add row. It opens SimEditSecurityFragment without putting any extra, unlike
   * the edit paths.
   */
  inner class AddItemBinder :
      ItemViewBinder<Int, AddViewHolder>(
      ) {
    override fun getItemId(item: Int): Long {
      // Offsets this binder's hash code by the Int value; with sectionCount at 0, the id is just
      // the hash code.
      return hashCode().toLong() + item
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): AddViewHolder {
      return AddViewHolder(
          inflater.inflate(R.layout.item_scene_action_add, parent, false)
      )
    }

    override fun onBindViewHolder(
      holder: AddViewHolder, i: Int
    ) {
      holder.addView.setText(R.string.add_security_item)
      holder.itemView.setOnClickListener(object : OnClickListener {
        override fun onClick(v: View?) {
          if (!PermissionUtil.isNetworkAvailable(inflater.context)) {
            showInternetRequired()
            return
          }
          val fragment =
              App.currentActivity?.currentFragment
          if (fragment == null) {
            Logger.error(
                tag,
                "Get current fragment is null!"
            )
            return
          }
          fragment.openFragment(
            SimEditSecurityFragment::class.java
          )
        }
      })
    }
  }

  inner class SecurityItemBinder :
      ItemViewBinder<SecurityItem, TriggerViewHolder>() {

    override fun getItemId(item: SecurityItem): Long {
      // Uses the trigger id when a trigger exists, and otherwise the device's compositeKey, so
      // default rows still get an id.
      return item.item?.createUtc ?: item.device.compositeKey
    }

    override fun onCreateViewHolder(
      inflater: LayoutInflater, parent: ViewGroup
    ): TriggerViewHolder {
      return TriggerViewHolder(
          inflater.inflate(R.layout.item_security, parent, false)
      )
    }

    override fun onBindViewHolder(
      holder: TriggerViewHolder,
      securityItem: SecurityItem
    ) {
      // Tags the recycled view with the item id so that EnableRunnable can tell whether this
      // holder still shows the same item when the reply arrives.
      holder.itemView.tag = getItemId(securityItem)
      val device: DeviceBaseConfig = securityItem.device
      holder.nameView.text = device.deviceName
      // Rows without a trigger show a freshly built default, so that period and condition text can
      // still be displayed.
      val trigger: CreateItem = if (securityItem.item == null) {
        buildSecurityConfig(device)
      } else {
        securityItem.item!!
      }
      Global.imageLoader.loadDeviceIcon(device, holder.iconView)
      holder.periodView.text = UiUtils.formatString(
          R.string.effective_period,
          TimeFormatUtil.formatHourMinute(trigger.enableStart),
          TimeFormatUtil.formatHourMinute(trigger.enableEnd)
      )
      holder.triggerView.text = UiUtils.formatString(
          R.string.triggering_condition,
          SdkUtil.getStatusText(trigger.trigger.tagId, trigger.trigger.min)
      )
      // A default row only opens the editor, passing a new SecurityItem under its security code. Enable,
      // long press and delete are wired up only for rows with a saved trigger.
      if (securityItem.item == null) {
        holder.switchView.setText(R.string.default_warning)
        holder.switchView.setOnClickListener(null)
        holder.switchView.isClickable = false
        holder.itemView.setOnLongClickListener(null)
        holder.itemView.setOnClickListener(object : OnClickListener {
          override fun onClick(v: View?) {
            if (!PermissionUtil.isNetworkAvailable(inflater.context)) {
              showInternetRequired()
              return
            }
            val activity = App.currentActivity
            val fragment = activity?.currentFragment
            if (fragment == null) {
              Logger.error(
                  tag,
                  "Get current fragment is null!"
              )
              return
            }
            Global.putExtra(
              SimEditSecurityFragment.getSecurityRequestCode(),
                SecurityItem(device, trigger)
            )
            fragment.openFragment(
              SimEditSecurityFragment::class.java
            )
          }
        })
      } else {
        holder.switchView.setText(
            if (!trigger.disable) R.string.security_enable else R.string.security_disable
        )
        holder.switchView.setOnClickListener(EnableClickListener(trigger, holder, securityItem))
        holder.itemView.setOnClickListener(object : OnClickListener {
          override fun onClick(v: View?) {
            openEditor(trigger)
          }
        })
        holder.itemView.setOnLongClickListener(LongClickListener(trigger, securityItem))
      }
    }

    private inner class LongClickListener(
      val trigger: CreateItem, val item: SecurityItem
    ) : OnLongClickListener {
      /**
       * Opens a bottom sheet with edit and delete actions. Returning true consumes the long press,
       * so the row's click listener does not also fire.
       */
      override fun onLongClick(v: View?): Boolean {
        val activity = App.currentActivity
        if (activity != null) {
          UiUtils.showBottomDialog(
              activity, R.layout.munu_timer,
              DialogInitializer()
          )
        }
        return true
      }

      /**
       * 弹出框相关ui
       */
      private inner class DeleteDialogClickListener(private val dialog: Dialog) : OnClickListener {
        /**
         * Closes the sheet first, then checks network access before asking the user to confirm
         * deletion.
         */
        override fun onClick(v: View) {
          dialog.dismiss()
          if (!PermissionUtil.isNetworkAvailable(
                  UiUtils.getContext()
              )
          ) {
            showInternetRequired()
            return
          }
          confirmDelete(item)
        }
      }

      private inner class DialogInitializer :
          UiUtils.DialogReadyListener {
        /**
         * Wires up the sheet's two text views; each listener closes the sheet before acting.
         */
        override fun onDialogReady(dialog: Dialog, window: Window) {
          val editView = window.findViewById<TextView>(R.id.tvEdit)
          editView.setText(R.string.edit)
          editView.setOnClickListener(EditClickListener(dialog))
          val deleteView = window.findViewById<TextView>(R.id.tvDelete)
          deleteView.setText(R.string.delete)
          deleteView.setOnClickListener(DeleteDialogClickListener(dialog))
        }

        private inner class EditClickListener(private val dialog: Dialog) :
            OnClickListener {
          override fun onClick(v: View) {
            dialog.dismiss()
            openEditor(trigger)
          }
        }
      }
    }

    private inner class EnableClickListener(
      private val trigger: CreateItem,
      private val holder: TriggerViewHolder,
      private val item: SecurityItem
    ) : OnClickListener {
      /**
       * Flips enabled and its label immediately, before the server replies; EnableRunnable flips
       * the state back when the reply code is not ok.
       */
      override fun onClick(v: View?) {
        if (!PermissionUtil.isNetworkAvailable(inflater.context)) {
          showInternetRequired()
          return
        }
        trigger.disable = !trigger.disable
        holder.switchView.setText(
            if (!trigger.disable) R.string.security_enable else R.string.security_disable
        )
        // The result callback is set before sendRequest, so sendRequest calls it after its own
        // toast and dismissal.
        val l = NetTrans.TransProcessQuery(trigger)
        l.setListener(
            EnableResultCallback()
        )
        sendRequest(l)
      }

      private inner class EnableResultCallback : TransactionQueue.ErrorListener<NetTrans?> {
        override fun onError(l: NetTrans?, i: Int, s: String?) {
          // Posts the result through handler so that the revert and the label change run alongside
          // the other list updates.
          handler.post(EnableRunnable(i))
        }

        private inner class EnableRunnable(private val code: Int) : Runnable {
          override fun run() {
            if (code != ErrorCodes.CommonCodes.ok) {
              trigger.disable = !trigger.disable
            }
            // Skips the label update if the holder has been recycled for another item; the trigger
            // state is still reverted either way.
            if (holder.itemView.tag == getItemId(item)) {
              holder.switchView.setText(
                  if (!trigger.disable) R.string.security_enable else R.string.security_disable
              )
            }
          }
        }
      }

    }
  }

  class SectionBinder : ItemViewBinder<String, SectionViewHolder>() {

    /**
     * Combines this binder's hash code with the title's hash code, so the two section titles get
     * different ids.
     */
    override fun getItemId(item: String): Long {
      return (hashCode() * 31).toLong() + item.hashCode()
    }

    override fun onCreateViewHolder(
      inflater: LayoutInflater, parent: ViewGroup
    ): SectionViewHolder {
      return SectionViewHolder(
          inflater.inflate(R.layout.item_section, parent, false)
      )
    }

    override fun onBindViewHolder(holder: SectionViewHolder, item: String) {
      (holder.itemView as TextView).text = item
    }
  }

  class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  private inner class DeleteClickListener(
    val item: SecurityItem, val activity: MainActivity
  ) : DialogInterface.OnClickListener {
    /**
     * Handles the confirm dialog's buttons. Only index 1 sends the delete request; any other
     * button just closes the dialog.
     */
    override fun onClick(di: DialogInterface, index: Int) {
      di.dismiss()
      if (index == 1) { // delete
        // Cannot be null here because confirmDelete returns early for rows without a trigger.
        val g = item.item!!.createUtc
        val l = NetTrans.TransLongRequest(g)
        l.setListener(DeleteResultCallback())
        sendRequest(l)
      }
    }

    private inner class DeleteResultCallback : TransactionQueue.ErrorListener<NetTrans> {
      override fun onError(l: NetTrans?, i: Int, s: String?) {
        handler.post(
            DeleteResultRunnable(i)
        )
      }

      private inner class DeleteResultRunnable(private val code: Int) : Runnable {
        override fun run() {
          // When the code equals ERROR_NONE, the row is updated locally and nothing else is
          // shown; any other code is handed to DeleteRequestCallback.
          if (code == TransactionQueue.ERROR_NONE) {
            // For blocked-type devices, the row is kept as a default row when the device's count
            // is missing or at most 1, and a count of 1 or less is then stored as 0; otherwise the
            // row is removed. For example, a count of 1 keeps a default row and stores 0, while a
            // count of 3 removes the row. Rows of other types are always removed.
            val removeAction = if (AppDiagnostics.isBlockedType(item.device.resolvedType)) {
              val count = itemCounts.get(item.device.devId)
              if (count != null) {
                if (count <= 1) {
                  itemCounts.put(item.device.devId, 0)
                  false
                } else {
                  true
                }
              } else {
                false
              }
            } else {
              true
            }
            if (removeAction) {
              listItems.remove(item)
            } else {
              item.item = null
            }
            adapter.notifyDataSetChanged()
            return
          }
          UiUtils.checkReachability(
              DeleteRequestCallback()
          )
        }

        private inner class DeleteRequestCallback : HttpCallback {
          /**
           * With HTTP status 200 or 304, shows the message for the transaction code. Any other
           * status is posted to the handler, which shows a connection error built from the response
           * and the code.
           */
          override fun onResponse(response: HttpResponse) {
            val status = response.statusCode
            if (status == 200 || status == 304) {
              UiUtils.showShortToast(
                  ErrorCodeNames.getMessage(code) + "(code: " + code + ")"
              )
            } else {
              handler.post(
                  DeleteToastRunnable(response)
              )
            }
          }

          private inner class DeleteToastRunnable(private val response: HttpResponse) : Runnable {
            override fun run() {
              activity?.let {
                UiUtils.showConnectionError(
                    it, response, code
                )
              }
            }
          }
        }
      }
    }
  }

  /**
   * Shared listener whose only action is to dismiss the dialog.
   */
  private object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, index: Int) {
      di.dismiss()
    }
  }

}
