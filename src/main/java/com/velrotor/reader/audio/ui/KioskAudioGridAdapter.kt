/*
 * Binds the audio tab's item view models to inflated cards. setItems swaps the whole list and
 * redraws every row, and each holder receives its item through the data-binding viewModel
 * variable.
 */
package com.velrotor.reader.audio.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.reader.BR
import com.velrotor.reader.databinding.KioskAudioItemViewBinding

/** The narrated articles of the kiosk audio tab, one bound card per track. */
class KioskAudioGridAdapter : RecyclerView.Adapter<KioskAudioGridAdapter.ViewHolder>() {

    private var items: List<AudioItemViewModel> = emptyList()

    fun setItems(items: List<AudioItemViewModel>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(KioskAudioItemViewBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Bindings are executed at once, so a recycled card shows the new item on this frame
        // rather than the previous one.
        holder.binding.setVariable(BR.viewModel, items[position])
        holder.binding.executePendingBindings()
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(val binding: KioskAudioItemViewBinding) : RecyclerView.ViewHolder(binding.root)
}
