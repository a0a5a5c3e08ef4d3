/*
 * Watches a RecyclerView's scrolling and, near either end of the list, asks the subclass to load
 * more provisional items before or after the date of the outermost held item. lastLoadedDate is
 * shared by both directions and stops the same date from being requested twice in a row. An end is
 * reported only when that outermost date equals the bound and was already requested. Each scroll
 * also forwards its offset to an optional listener.
 */
package com.velrotor.reader.view

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.network.ApiDateDirections
import com.velrotor.reader.base.utils.Screen
import com.velrotor.reader.ui.kioskcontent.KioskFragment

/**
 * Listens to scrolling and loads more entries when applicable.
 *
 */
abstract class EndlessScrollListener(
		private val linearLayoutManager : LinearLayoutManager,
		private var provisionals : ArrayList<ProvisionalKt.ProvisionalItem>,
		private val minDate : String,
		private val maxDate : String,
		private val position: Int) : RecyclerView.OnScrollListener() {

	/**
	 * Distance in items from the list edge at which loading starts: 4 on tablets, 2 elsewhere.
	 */
	private val trashhold : Int = if (Screen.isTablet()) 4 else 2

	private var lastLoadedDate : String? = null

	fun setProvisionals(provisionals : ArrayList<ProvisionalKt.ProvisionalItem>) {
		this.provisionals = provisionals
	}

	override fun onScrolled(recyclerView : RecyclerView, dx : Int, dy : Int) {
		super.onScrolled(recyclerView, dx, dy)
		val visibleItemCount = recyclerView.childCount
		val totalItemCount = linearLayoutManager.getItemCount()
		val firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition()

		// With 20 items, 5 visible and a threshold of 2, scrolling down triggers once the first
		// visible position reaches 13, because 20 - 5 = 15 and 13 + 2 = 15.
		if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + trashhold) && provisionals.isNotEmpty() && dy > 0) {
			val provisional = provisionals.last()
			val provisionalDate = provisional.publicationDate
			if(provisionalDate == minDate && provisionalDate == lastLoadedDate) {
				onEndReached()
			} else if(provisionalDate != lastLoadedDate) {
				// The number of items already held for that date is passed as the position
				// argument.
				loadProvisionals(provisionalDate, ApiDateDirections.PAST, countProvisionalsOnDate(provisionalDate))
				lastLoadedDate = provisionalDate
			}
		}

		if (firstVisibleItem <= trashhold && provisionals.isNotEmpty() && dy < 0) {
			val provisional = provisionals.first()
			val provisionalDate = provisional.publicationDate
			if (provisionalDate == maxDate && provisionalDate == lastLoadedDate) {
				onEndReached()
			} else if (provisionalDate != lastLoadedDate) {
				loadProvisionals(provisionalDate, ApiDateDirections.FUTURE, countProvisionalsOnDate(provisionalDate))
				lastLoadedDate = provisionalDate
			}
		}

		// Report the scroll offset to the listener
		if (scrolledListener != null && recyclerView.getChildAt(0) != null) {
			scrolledListener?.onScrolled(position, recyclerView.computeVerticalScrollOffset(), dy)
		}
	}

	private var scrolledListener: KioskFragment.OnScrolledListener? = null

	fun setOnScrolledListener(listener: KioskFragment.OnScrolledListener?) {
		this.scrolledListener = listener
	}

	private fun countProvisionalsOnDate(publicationDate: String) : Int {
		return provisionals.count { publicationDate == it.publicationDate }
	}

	abstract fun loadProvisionals(provisionalDate : String, direction : ApiDateDirections, position : Int)

	abstract fun onEndReached()

}
