/*
 * Shows a year chooser inside an alert dialog: a NumberPicker spanning the years of minDate and
 * maxDate. On OK it turns the chosen year into a start moment for a KioskGridFragment target.
 * Bounds come from setDateRange or, after recreation, from saved state, and both must exist before
 * onCreateDialog runs. A single calendar field is shared: setup leaves it at minDate, the OK
 * handler reads and rewrites it, and the target receives that same object.
 */
package com.velrotor.reader.fragments.dialogs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.DatePicker
import android.widget.NumberPicker
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.velrotor.reader.R
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

class YearPickerDialogFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    private var alertDialog: AlertDialog? = null

    private var calendar: Calendar = Calendar.getInstance ()
    private var minDate: Date? = null
    private var maxDate: Date? = null
    private val minDateKey = "restore_min_date"
    private val maxDateKey = "restore_max_date"

    companion object {
        /**
         * Returns the fragment's own calendar instance, so changes made through it by the OK
         * handler change the field itself.
         */
        @JvmStatic
        fun getCalendar(it: YearPickerDialogFragment): Calendar {
            return it.calendar
        }
    }

    fun getMinDate(): Date? {
        return minDate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val factory = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout's root view must be a NumberPicker, or this cast throws.
        val view = factory.inflate (R.layout.archive_year_picker, null) as NumberPicker

        if (savedInstanceState != null) {
            minDate = savedInstanceState.getSerializable (minDateKey) as Date
            maxDate = savedInstanceState.getSerializable (maxDateKey) as Date
        }

        // Set before any field is read, so the years of the bounds are computed in this zone
        // rather than the device's.
        calendar.timeZone = TimeZone.getTimeZone("Europe/Copenhagen")

        // The picker opens on the last allowed year.
        calendar.time = maxDate!!
        view.maxValue = calendar.get(Calendar.YEAR)
        view.value = calendar.get(Calendar.YEAR)

        // Leaves the calendar at minDate, which the OK handler relies on to recognise the first
        // year.
        calendar.time = minDate!!
        view.minValue = calendar.get(Calendar.YEAR)

        alertDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.choose_a_year)
                .setView(view)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialogInterface, i ->

                    if (view.value == getCalendar(this@YearPickerDialogFragment)[Calendar.YEAR]) {
                        // Choosing the first year yields minDate itself, so the result never falls
                        // before the lower bound. Any later year yields month 0, day 1 at
                        // 00:00:00, that is January 1.
                        getCalendar(this@YearPickerDialogFragment).time = getMinDate()
                    } else {
                        getCalendar(this@YearPickerDialogFragment).set(view.value, 0, 1, 0, 0, 0)
                    }

                    var fragment = targetFragment
                    if (fragment != null) {
                        if (fragment is KioskGridFragment) {
                            var kgf = fragment
                            if (kgf.dateSelectionActive) {
                                // Passes false here, where onDateSet passes true. Only a target
                                // with an active date selection receives the result.
                                kgf.onDateSelected(getCalendar(this@YearPickerDialogFragment), false)
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialogInterface, i -> })
                .create()

        return alertDialog as AlertDialog
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        calendar.set(year, month, dayOfMonth)
        // Same bounds check as in the day picker. The day changes but the calendar keeps its
        // current time of day, and both bounds must be non-null.
        if (maxDate!!.time >= calendar.time.time && minDate!!.time <= calendar.time.time) {
            var fragment = targetFragment
            if (fragment != null) {
                if (fragment is KioskGridFragment) {
                    var kgf = fragment
                    if (kgf.dateSelectionActive) {
                        kgf.onDateSelected(calendar, true)
                        kgf.selectedDate.set(year, month, dayOfMonth)
                    }
                }
            }
        } else {
            Toast.makeText(context, R.string.unable_to_pick_date, Toast.LENGTH_LONG).show()        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that the restore in onCreateDialog finds both bounds after recreation.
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

    /**
     * Must be called before the dialog is first created, because onCreateDialog dereferences both
     * bounds.
     */
    fun setDateRange(minDate: Date, maxDate: Date) {
        this.minDate = minDate
        this.maxDate = maxDate
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Clear the references to the views
        clearViewCache();
    }
}
