/*
 * Caches the views of a schedule layout built from three parts. The left, middle and right
 * sections each have a wrapper with a value, a type and a name text, and a source label sits
 * beside them. All lookups happen once, in the constructor, on the LinearLayout that is passed in.
 */
package com.oe.platform.android.styles.sim.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.white.neutral.R

/**
 * Parts of a schedule item layout.
 */
class SchedulePartsHolder(val layout: LinearLayout) {

    val sourceView: TextView = layout.findViewById(R.id.tvSource)!!
    val leftLayout: LinearLayout = layout.findViewById(R.id.llLeft)!!
    val wrapper1Layout: LinearLayout = layout.findViewById(R.id.llWrapper1)!!
    val value1View: TextView = layout.findViewById(R.id.tvValue1)!!
    val type1View: TextView = layout.findViewById(R.id.tvType1)!!
    val name1View: TextView = layout.findViewById(R.id.tvName1)!!
    val middleLayout: LinearLayout = layout.findViewById(R.id.llMiddle)!!
    val wrapper2Layout: LinearLayout = layout.findViewById(R.id.llWrapper2)!!
    val value2View: TextView = layout.findViewById(R.id.tvValue2)!!
    val type2View: TextView = layout.findViewById(R.id.tvType2)!!
    val name2View: TextView = layout.findViewById(R.id.tvName2)!!
    val rightLayout: LinearLayout = layout.findViewById(R.id.llRight)!!
    val wrapper3Layout: LinearLayout = layout.findViewById(R.id.llWrapper3)!!
    val value3View: TextView = layout.findViewById(R.id.tvValue3)!!
    val type3View: TextView = layout.findViewById(R.id.tvType3)!!
    val name3View: TextView = layout.findViewById(R.id.tvName3)!!

    /**
     * The two separator lines are nullable, so layouts without them still work, and callers must
     * check for null before using them.
     */
    val line1View: View? = layout.findViewById(R.id.line1)
    val line2View: View? = layout.findViewById(R.id.line2)

}
