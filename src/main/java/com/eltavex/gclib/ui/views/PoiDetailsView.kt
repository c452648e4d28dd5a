/*
 * Shows a point's name, HTML description and completed checkbox in a panel that hides itself when
 * tapped. Each call to show rebinds the panel to one point. It first detaches the previous status
 * observer and checkbox listener, so updates for an earlier point neither move the box nor reach
 * the callback. The observed status drives the checkbox. Checked changes made after binding go to
 * the listener from setPoiStatusChangeListener as a new PoiStatus for the current point.
 */
package com.eltavex.gclib.ui.views

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.data.Poi
import com.eltavex.gclib.userdata.entities.PoiStatus

class PoiDetailsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val name: TextView
    private val description: TextView
    private val completed: CheckBox
    private var poiStatusChangeListener: ((poiStatus: PoiStatus) -> Unit)? = null

    private var currentPoiStatus: LiveData<PoiStatus>? = null
    private var poiStatusChangeObserver: Observer<PoiStatus>

    init {
        inflate(context, R.layout.view_poi_details, this)

        setOnClickListener {
            // A tap only hides the panel, and reopening it happens through show.
            if (visibility == View.VISIBLE) {
                hide()
            }
        }

        name = findViewById(R.id.name)
        description = findViewById(R.id.description)
        completed = findViewById(R.id.completed)

        // A null status shows the box unchecked.
        poiStatusChangeObserver = Observer { status ->
            completed.isChecked = status?.completed ?: false
        }
    }

    fun setPoiStatusChangeListener(listener: ((poiStatus: PoiStatus) -> Unit)?) {
        poiStatusChangeListener = listener
    }

    fun show(poi: Poi, poiStatus: LiveData<PoiStatus>, lifecycleOwner: LifecycleOwner) {
        // The old listener is cleared before the new status is observed, so a checked value set
        // for the new point is not reported under the previous point.
        completed.setOnCheckedChangeListener(null)
        currentPoiStatus?.removeObserver(poiStatusChangeObserver)

        visibility = View.VISIBLE

        name.text = poi.name
        description.text = parseHtml(poi.description)
        // A description that held only images, links or tables becomes empty after stripping, and
        // its view is hidden.
        description.isVisible = description.text.isNotEmpty()
        currentPoiStatus = poiStatus

        // The observer is attached before the new checkbox listener. A value delivered while
        // observe runs therefore sets the box without invoking the callback.
        poiStatus.observe(lifecycleOwner, poiStatusChangeObserver)
        completed.setOnCheckedChangeListener { _, isChecked ->
            poiStatusChangeListener?.invoke(
                PoiStatus(
                    id = poi.id,
                    typeId = poi.typeId,
                    completed = isChecked
                )
            )
        }
    }

    private fun hide() {
        visibility = View.GONE
    }

    // Strips images, links and tables before rendering the HTML
    private fun parseHtml(html: String): Spanned {
        // Lazy matches stop at the first closing tag, and DOT_MATCHES_ALL lets a link or table
        // span several lines.
        val sanitizedHtml = html.replace(Regex("""(<img[^>]*/?>|<a[^>]*>.*?</a>|<table[^>]*>.*?</table>)""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "")

        // API 24 and later take a flags argument, and compact mode separates block elements with
        // single line breaks.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                sanitizedHtml,
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(sanitizedHtml)
        }
    }
}
