/*
 * Fills a horizontal strip of cards with provisional items. bindHolder gives the holder's
 * RecyclerView the layout manager, one divider and a new AppendixAdapter over the same
 * provisionals list. Each row shows the item's largest front page with its title and formatted
 * date, or is cleared when there is none. Tapping a cover looks up the catalog on the IO
 * dispatcher. Back on the main thread, it opens SpreadActivity when the catalog is complete and
 * otherwise calls the activity's openProvisional.
 */
package com.velrotor.reader.ui.kioskcontent

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.velrotor.reader.Application
import com.velrotor.reader.BaseActivity
import com.velrotor.reader.R
import com.velrotor.reader.SpreadActivity
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.utils.DateHelper
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.android.SystemUtil
import com.velrotor.reader.view.AspectImageView
import com.velrotor.reader.view.DividerItemDecoration
import com.velrotor.reader.view.inflateView
import com.velrotor.reader.view.loadUrlSized

open class AppendixCardHelper(private val activity: BaseActivity, private val provisionals: List<ProvisionalKt.ProvisionalItem>?) {
    /**
     * Created once per helper and reused on every bindHolder call.
     */
    private val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
    fun bindHolder(holder: AppendixCardViewHolder) {
        holder.recyclerView.layoutManager = layoutManager
        // Rebinding a recycled holder would otherwise stack another divider each time.
        if (holder.recyclerView.itemDecorationCount == 0) {
            holder.recyclerView.addItemDecoration(DividerItemDecoration(Application.getAppContext(), 0))
        }
        holder.recyclerView.adapter = AppendixAdapter()
    }

    inner class AppendixAdapter : RecyclerView.Adapter<AppendixAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            // A null list shows no cards; the !! reads below are only reached for positions under
            // this count.
            return provisionals?.size ?: 0
        }

        /**
         * Customer concatenated with catalog gives the same id for the same pair across data
         * changes, which setHasStableIds in init lets RecyclerView rely on.
         */
        override fun getItemId(position: Int): Long {
            val item = provisionals!![position]
            return (item.customer + item.catalog).hashCode().toLong()
        }

        init {
            setHasStableIds(true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflateView(R.layout.appendix_item_layout))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = provisionals!![position]
            val frontPage = item.largestFrontPage
            if (frontPage != null) {
                holder.frontPageImage.loadUrlSized(frontPage.url, frontPage.width, frontPage.height)
                holder.frontPageImage.setOnClickListener(getOnClickListener(item))
                holder.text.text = item.titleWithNoDate
                val datePipe = Application.getVolatileResources().getString(R.string.cover_card_date)
                holder.date.text = DateHelper.formatDate(item.publicationDate, datePipe)
            } else {
                // Clearing the Glide request, listener and texts keeps a recycled row from showing
                // or opening the previous item.
                Glide.with(holder.frontPageImage.context).clear(holder.frontPageImage)
                holder.frontPageImage.setOnClickListener(null)
                holder.text.text = null
                holder.date.text = null
            }
        }

        private fun getOnClickListener(item: ProvisionalKt.ProvisionalItem?): View.OnClickListener {
            return object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (item == null) return
                    // The progress indicator is shown before the lookup starts.
                    activity.setProgressVisible(true)
                    GlobalScope.launch(Dispatchers.Main) {
                        // Returns completeness and catalog together; a missing catalog counts as
                        // incomplete.
                        val (isComplete, catalog) = withContext(Dispatchers.IO) {
                            val catalog = DatabaseHelper.getInstance().getCatalog(item.customer, item.catalog)
                            (catalog?.isComplete ?: false) to catalog as Catalog? // Return a pair
                        }
                        if (isComplete) {
                            val intent = Intent(activity, SpreadActivity::class.java)
                            // Brings an existing SpreadActivity forward instead of stacking a new
                            // instance.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            intent.putExtra("com.velrotor.reader.catalog", catalog)
                            intent.putExtra("com.velrotor.reader.provisional", item)
                            activity.startActivity(intent)
                            if (SystemUtil.shouldFinishActivity()) {
                                activity.finish()
                            }
                        } else {
                            // Incomplete or missing catalogs are handed to the activity with the
                            // item and fixed null, false and 0 arguments.
                            activity.openProvisional(item, null, false, 0)
                        }
                    }
                }
            }
        }

        /**
         * Looks up the cover and both text views once per inflated row.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val frontPageImage: AspectImageView = itemView.findViewById(R.id.front_page_image)
            val text: TextView = itemView.findViewById(R.id.appendix_text)
            val date: TextView = itemView.findViewById(R.id.appendix_date)
        }
    }
}
