/*
 * Binds a list of lap strings to a RecyclerView, inflating recycler_row for each row and putting
 * the string at that position into its tvResult view. The list is held by reference, so the row
 * count follows whatever the caller adds or clears before notifying.
 */
package com.mirezo.smarttool.utilities.toolbox.view.stopwatch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirezo.smarttool.utilities.toolbox.R

class TimeAdapter(private var timeArrayList: ArrayList<String>) :
    RecyclerView.Adapter<TimeAdapter.TimeViewHolder>() {


    class TimeViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return timeArrayList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeViewHolder {
        val view=
            LayoutInflater.from(parent.context).inflate(R.layout.recycler_row, parent, false)
        return TimeViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimeViewHolder, position: Int) {
        // Reads the list by position on each bind, so after a clear and notifyDataSetChanged no
        // old rows remain.
        holder.itemView.findViewById<TextView>(R.id.tvResult).text = timeArrayList[position]
    }
}
