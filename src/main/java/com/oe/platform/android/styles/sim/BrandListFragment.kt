/*
 * Lists IR brand or model names for a device type with pinyin section titles, a letter side bar
 * and keyword search, and opens PowerTestFragment for the chosen entry. createContentView reads
 * the arguments and binds the views, and when brandList is empty it posts a BrandLoadRunnable 500
 * ms later. LoadBrandsTask then fills brandList in the background, and setupAdapter builds the
 * BrandAdapter on the main thread. brandList lives on the fragment instance, so a recreated view
 * reuses the loaded entries and calls setupAdapter directly. The side bar, search box and item
 * clicks all act through adapter and do nothing while it is null.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.SafeTextHelper
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.recycler.PinyinEntity
import com.peldebex.widget.recycler.PinyinSortAdapter
import com.peldebex.widget.recycler.SideBar
import com.ws.up.frame.devices.ir.BrandNameTable
import java.util.Locale

class BrandListFragment : TitleBarFragment() {

    private var deviceType = 0
    private var way = 0 //0:brand, 1:model
    private var shortId = 0
    private var first = false

    /**
     * extConfig: 扩展配置，可能为NULL
     */
    private var extConfig: Bundle? = null

    /**
     * Filled by LoadBrandsTask and only read afterwards; search builds filtered copies from it and
     * never removes entries.
     */
    private val brandList: MutableList<BrandEntity> = ArrayList()

    private lateinit var titleLayout: LinearLayout
    private lateinit var backButton: TintImageView
    private lateinit var titleView: TextView
    private lateinit var searchEdit: EditText
    private lateinit var letterView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var sideBar: SideBar
    /**
     * Null until setupAdapter runs with a non-empty brandList.
     */
    private var adapter: BrandAdapter? = null

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var progressDialog: ProgressDialog

    private fun setupAdapter() {
        // With no loaded entries no adapter is created, so the list stays blank and search and the
        // side bar have no effect.
        if (brandList.isNotEmpty()) {
            adapter = BrandAdapter(brandList)
            adapter!!.showTitles()
            adapter!!.setOnItemClickListener(object:
            PinyinSortAdapter.OnItemClickListener{

                    override fun onItemClick(entity: PinyinEntity?, position: Int) {
                        // The bundle carries entity.index, the entry's position in the table array
                        // rather than its row in a possibly filtered list, and entity.type, the
                        // deviceType it was loaded for.
                        if (entity is BrandEntity) {
                            val b = Bundle()
                            b.putInt("type", entity.type)
                            b.putInt("index", entity.index)
                            b.putInt("way", way)
                            b.putString("name", entity.name)
                            b.putInt("shortId", shortId)
                            b.putBoolean("first", first)
                            // extConfig is forwarded only when the arguments held one, so
                            // otherwise the next fragment sees no such key.
                            if (extConfig != null) {
                                b.putBundle("extConfig", extConfig)
                            }
                            openFragmentWith(PowerTestFragment::class.java, b)
                        }
                    }

                }
            )
            recyclerView.setAdapter(adapter)
            recyclerView.addItemDecoration(UiUtils.createHorizontalDivider(context))
        }
    }

    override fun showsBluetoothTip(): Boolean {
        return false
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        val root = inflater.inflate(R.layout.frag_sim_brand, container, false) as LinearLayout
        titleLayout = root.findViewById(R.id.ll_title)
        backButton = root.findViewById(R.id.iv_back)
        titleView = root.findViewById(R.id.tv_title)
        searchEdit = root.findViewById(R.id.et_search)
        letterView = root.findViewById(R.id.tv_letter)
        recyclerView = root.findViewById(R.id.recycler)
        sideBar = root.findViewById(R.id.side)
        backButton.setOnClickListener {
            popBackStackSafely()
        }

        val arguments = requireArguments()
        deviceType = arguments.getInt("type", 0)
        way = arguments.getInt("way", 0)
        shortId = arguments.getInt("shortId", 0)
        first = arguments.getBoolean("first", false)
        extConfig = arguments.getBundle("extConfig")

        // A way of 0 shows the brand title and any other value shows the model title, matching
        // doInBackground's choice between getBrands and getAliases.
        titleView.setText(if (way == 0) R.string.choose_brand else R.string.choose_model)

        progressDialog = ProgressDialog(context)
        progressDialog.setMessage(getString(R.string.loading_))

        // The 500 ms delay defers the load and its progress dialog until after view setup; the
        // dialog must exist before this, since onPreExecute shows it.
        if (brandList.isEmpty()) {
            val task = LoadBrandsTask()
            postDelayedTask(BrandLoadRunnable(task), 500)
        } else {
            setupAdapter()
        }

        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager

        sideBar.setOnLetterChangeListener(object: SideBar.OnLetterChangeListener {
            override fun onLetterReleased() {
                letterView.visibility = View.GONE
            }

            override fun onLetterChanged(ltr: String) {
                letterView.visibility = View.VISIBLE
                letterView.text = ltr
                adapter?.let {
                    // indexOfTitle returns -1 when no section has that letter, which gives a toast
                    // instead of a scroll; a match puts the title row at the top.
                    val pos = it.indexOfTitle(ltr)
                    if (pos != -1) {
                        layoutManager.scrollToPositionWithOffset(pos, 0)
                    } else {
                        UiUtils.showShortToast(getString(R.string.not_result_for_keyword, ltr))
                    }
                }
            }
        })

        searchEdit.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (adapter == null) {
                    return false
                }
                val code = actionId
                // Only the search action is consumed; every other editor action returns false.
                if (code == EditorInfo.IME_ACTION_SEARCH) {
                    val token = v.windowToken
                    UiUtils.hideKeyboard(token)
                    val keyword = searchEdit.text.toString()
                    val filterList: ArrayList<BrandEntity> = ArrayList()
                    for (info in brandList) {
                        // The match is a case-sensitive substring test, so an empty keyword
                        // matches every name and restores the full list. With no match the current
                        // list is kept and a toast names the keyword.
                        if (info.name.contains(keyword, ignoreCase = false)) {
                            filterList.add(info)
                        }
                    }
                    if (filterList.isNotEmpty()) {
                        adapter!!.setEntities(filterList)
                    } else {
                        UiUtils.showShortToast(getString(R.string.not_result_for_keyword, keyword))
                    }
                    return true
                }
                return false
            }

        })
        return root
    }

    override fun createTitleBar(): ViewGroup {
        // titleLayout is lateinit and assigned in createContentView, so this must run after it or
        // Kotlin throws UninitializedPropertyAccessException.
        titleLayout.tag = true
        return titleLayout
    }

    private inner class BrandAdapter: PinyinSortAdapter<RecyclerView.ViewHolder> {
        constructor(entities: MutableList<out PinyinEntity>): super(entities)

        override fun onCreateTitleViewHolder(
            parent: ViewGroup?,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return TextViewHolder(layoutInflater.inflate(R.layout.item_letter, parent, false))
        }

        /**
         * Section titles show the title entity's pinyin in upper case under the default locale.
         */
        override fun onBindTitleViewHolder(
            holder: RecyclerView.ViewHolder?,
            entity: PinyinSortAdapter.TitleEntity?,
            position: Int
        ) {
            (holder as TextViewHolder).textView.text = entity!!.pinyin.uppercase(Locale.getDefault())
        }

        /**
         * Entity rows use the platform simple_list_item_1 layout, whose root is a TextView, and
         * TextHolder depends on that.
         */
        override fun onCreateEntityViewHolder(
            parent: ViewGroup?,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return TextHolder(layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false))
        }

        override fun onBindEntityViewHolder(
            holder: RecyclerView.ViewHolder?,
            entity: PinyinEntity?,
            position: Int
        ) {
            (holder as TextHolder).textView.text = (entity as BrandEntity).name
        }

    }

    /**
     * Casts the item view itself to TextView, so it only fits layouts whose root is a TextView.
     */
    private inner class TextHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val textView : TextView

        init {
            textView = itemView as TextView
        }
    }

    /**
     * An inner class so it can read way, deviceType and first and add to the fragment's brandList;
     * BrandLoadRunnable starts it.
     */
    @SuppressLint("StaticFieldLeak")
    inner class LoadBrandsTask: AsyncTask<String?, Void?, Void?>(){

        override fun doInBackground(vararg params: String?): Void? {
            val names: Array<String>
            names = if (way == 0) {
                // Device types 4 and 5 use shared tables: first picks table 1, otherwise 5 picks 2
                // and 4 picks 3, so deviceType 5 with first false loads getBrands(2). Other types
                // pass deviceType itself.
                if (deviceType >= 4 && deviceType <= 5) {
                    if (first) {
                        BrandNameTable.getBrands(1)
                    } else if (deviceType != 4) {
                        BrandNameTable.getBrands(2)
                    } else {
                        BrandNameTable.getBrands(3)
                    }
                } else {
                    BrandNameTable.getBrands(deviceType)
                }
            } else {
                // Same table choice as the brand branch, reading aliases for model selection.
                if (deviceType >= 4 && deviceType <= 5) {
                    if (first) {
                        BrandNameTable.getAliases(1)
                    } else if (deviceType != 4) {
                        BrandNameTable.getAliases(2)
                    } else {
                        BrandNameTable.getAliases(3)
                    }
                } else {
                    BrandNameTable.getAliases(deviceType)
                }
            }

            // Each entry keeps i, its index in the returned array, which the click handler passes
            // on as "index".
            for (i in names.indices) {
                val s = names[i]
                var pinyin: String?
                try {
                    pinyin = SafeTextHelper.getSafeValue(s)
                    // A null or empty conversion becomes "#", and any exception falls back to the
                    // raw name as the sort key.
                    if (TextUtils.isEmpty(pinyin)) {
                        pinyin = "#"
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    pinyin = s
                }

                // Any key containing zhanghong, ignoring case, is replaced by changhong, so that
                // entry sorts under C rather than Z.
                if (pinyin!!.lowercase(Locale.getDefault()).contains("zhanghong")) {
                    pinyin = "changhong"
                }
                brandList.add(BrandEntity(s, pinyin, i, deviceType))
            }
            return null
        }

        /**
         * Runs on the main thread after doInBackground, so the adapter is built only once
         * brandList is complete; the dialog stays up 500 ms longer.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            setupAdapter()
            postDelayedTask(Runnable { progressDialog.dismiss() }, 500)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog.show()
        }
    }

    /**
     * A brand or model row whose sort key, returned through getPinyin, is pinyin0 and may differ
     * from name.
     */
    class BrandEntity: PinyinEntity {

        val name: String
        private val pinyin0: String
        val index: Int
        val type: Int

        constructor(name: String, pinyin: String, index: Int, type: Int) {
            this.name = name
            this.pinyin0 = pinyin
            this.index = index
            this.type = type
        }

        override fun getPinyin(): String {
            return pinyin0
        }

    }
}
