/*
 * Array adapter that shows each Target's name in a single TextView, used for both the closed view
 * and the dropdown rows. The layout must have a TextView as its root, because the view is cast
 * directly.
 */
package com.oe.platform.android.styles.sim

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.oe.platform.android.entity.Target

class TargetArrayAdapter(context: Context, private val layoutResId: Int, objects: List<Target>) : ArrayAdapter<Target>(context, layoutResId, objects) {
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(parent.context)
        
        // convertView is reused when given, so a row is inflated only once.
        val view = convertView ?: inflater.inflate(layoutResId, parent, false)
        val tvName = (view as TextView)
        tvName.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        val target = getItem(position)
        tvName.setText(target!!.name())
        tvName.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        return view
    }
    
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }
}
