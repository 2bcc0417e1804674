package utils

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.root.flab.R
import data.remote.response.Answers
import utils.base.BaseViewModel

/**
 * Shows a view model's messages, a string resource or a text, as Toasts while [owner] is active.
 */
fun BaseViewModel.showMessages(owner: LifecycleOwner, context: Context) {
    messageStringId.observe(owner) { resource ->
        resource.data?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
    messageString.observe(owner) { resource ->
        resource.data?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
}

/**
 * A plain list adapter that shows each item as one line of [text].
 */
fun <T : Any> Context.textAdapter(items: List<T>, text: (T) -> CharSequence) =
    object : ArrayAdapter<T>(this, android.R.layout.simple_list_item_1, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            (super.getView(position, convertView, parent) as TextView).apply { this.text = text(getItem(position)!!) }
    }

/**
 * Asks why a post is reported, and hands the reason on.
 */
fun Context.askReportReason(onReason: (String) -> Unit) {
    val reason = EditText(this)
    AlertDialog.Builder(this)
        .setTitle(R.string.report_reason)
        .setView(reason)
        .setPositiveButton(R.string.report) { _, _ -> onReason(reason.text.toString()) }
        .show()
}

/**
 * Shows a poll's answers to choose from, the one voted for checked.
 */
fun RadioGroup.showAnswers(answers: List<Answers>?) {
    removeAllViews()
    answers?.forEach { answer ->
        addView(RadioButton(context).apply { text = answer.answer; isChecked = answer.hasVoted })
    }
}

/**
 * The index of the chosen answer, or -1 when none is chosen.
 */
fun RadioGroup.checkedIndex(): Int = indexOfChild(findViewById(checkedRadioButtonId))
