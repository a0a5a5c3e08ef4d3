/*
 * Wraps a two-button dialog in an RxJava Single, shown on the main thread. showActionDialog puts
 * the texts into the fragment's arguments and gives it a listener that completes the Single.
 * ActionDialogFragment fills its views from those arguments. Both button clicks and dismissal go
 * through answer, which calls the listener at most once and then clears it, so the first answer
 * wins. Disposing the Single closes a dialog that is still added.
 */
package com.velrotor.reader.mvvm.core

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.velrotor.reader.mvvm.core.databinding.ActionDialogBinding
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

object DialogUtils {

    /** Shows a dialog with two actions; emits the one clicked, or CancelAction when it is cancelled or dismissed. */
    fun showActionDialog(fm: FragmentManager, title: String, message: String, actionOne: String, actionTwo: String): Single<ActionDialogResponse> =
        Single.create<ActionDialogResponse> { emitter ->
            val dialog = ActionDialogFragment()
            // The framework keeps arguments when it recreates the fragment, so the texts come
            // back; the listener field does not, which is why onCreate dismisses a dialog that has
            // no listener.
            dialog.arguments = Bundle().apply {
                putString("title", title)
                putString("message", message)
                putString("action_one", actionOne)
                putString("action_two", actionTwo)
            }
            dialog.listener = { emitter.onSuccess(it) }
            // Disposing the subscription dismisses the dialog; the isAdded check skips a dialog
            // that is no longer attached.
            emitter.setCancellable { if (dialog.isAdded) dialog.dismissAllowingStateLoss() }
            dialog.show(fm, "action_dialog")
        }.subscribeOn(AndroidSchedulers.mainThread())

    class ActionDialogFragment : AppCompatDialogFragment() {
        var listener: ((ActionDialogResponse) -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Nobody waits for the answer of a dialog restored after the process died
            if (listener == null) dismissAllowingStateLoss()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val args = requireArguments()
            val binding = ActionDialogBinding.inflate(inflater, container, false)
            binding.title.text = args.getString("title")
            binding.message.text = args.getString("message")
            (binding.actionOne as? android.widget.TextView)?.text = args.getString("action_one")
            (binding.actionTwo as? android.widget.TextView)?.text = args.getString("action_two")
            // A null or empty title or message hides its view rather than leaving a blank line.
            binding.title.visibility = if (args.getString("title").isNullOrEmpty()) View.GONE else View.VISIBLE
            binding.message.visibility = if (args.getString("message").isNullOrEmpty()) View.GONE else View.VISIBLE
            binding.actionOne.setOnClickListener { answer(ActionDialogResponse.ActionOne) }
            binding.actionTwo.setOnClickListener { answer(ActionDialogResponse.ActionTwo) }
            return binding.root
        }

        private fun answer(response: ActionDialogResponse) {
            listener?.invoke(response)
            listener = null
            dismissAllowingStateLoss()
        }

        // This also runs after a button click, because answer dismisses. The listener is already
        // null by then, so answer(CancelAction) only dismisses again and the clicked action stays
        // the result.
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            answer(ActionDialogResponse.CancelAction)
        }
    }
}
