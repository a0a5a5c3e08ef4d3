/*
 * Shows a platform date picker limited to a min/max range and hands a pick that falls inside that
 * range to a KioskGridFragment target. setDateRange must run before the dialog is created.
 * onCreateDialog applies the bounds, and onSaveInstanceState keeps them across recreation. Every
 * pick goes through onDateSet, which either forwards the shared calendar or shows a toast.
 */
package com.velrotor.reader.fragments.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.velrotor.reader.R
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class DatePickerDialogFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    private var datePickerDialog: DatePickerDialog? = null
    /**
     * Created along with the fragment. Its date seeds the picker, and its time of day carries into
     * every later pick.
     */
    private val calendar = Calendar.getInstance()
    private var minDate: Date? = null
    private var maxDate: Date? = null
    private val minDateKey = "restore_min_date"
    private val maxDateKey = "restore_max_date"

    fun setDateRange(minDate: Date, maxDate: Date) {
        this.minDate = minDate
        this.maxDate = maxDate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The lambda forwards to this fragment's own onDateSet, so the dialog's callback gets the
        // same range check.
        datePickerDialog = DatePickerDialog(context, { view: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
            onDateSet(view, year, month, dayOfMonth)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))

        // Restored bounds replace any bounds set through setDateRange.
        if (savedInstanceState != null) {
            minDate = savedInstanceState.getSerializable(minDateKey) as Date
            maxDate = savedInstanceState.getSerializable(maxDateKey) as Date
        }

        minDate?.let {
            // DatePicker bounds are epoch milliseconds, hence Date.time.
            datePickerDialog!!.datePicker.minDate = it.time
        }
        maxDate?.let {
            datePickerDialog!!.datePicker.maxDate = it.time
        }
        return datePickerDialog as DatePickerDialog
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        calendar.set(year, month, dayOfMonth)
        // Both bounds must be non-null here. calendar.set keeps the earlier hour and minute, so a
        // pick of minDate's own day at 14:30 passes when minDate is midnight of that day.
        if (maxDate!!.time >= calendar.time.time && minDate!!.time <= calendar.time.time) {
            val fragment = targetFragment
            if (fragment is KioskGridFragment && fragment.dateSelectionActive) {
                fragment.onDateSelected(calendar, true)
                // This indexed assignment calls selectedDate.set(year, month, dayOfMonth), with
                // month still zero-based as the picker gives it.
                fragment.selectedDate[year, month] = dayOfMonth
            }
        } else {
            Toast.makeText(context, R.string.unable_to_pick_date, Toast.LENGTH_LONG).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(minDateKey, minDate)
        outState.putSerializable(maxDateKey, maxDate)
    }

    private var mViewCache: HashMap<*, *>? = null

    /**
     * Clears the stored references to the views.
     */
    fun clearViewCache() {
        mViewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clear the references to the views
        clearViewCache()
    }
}
