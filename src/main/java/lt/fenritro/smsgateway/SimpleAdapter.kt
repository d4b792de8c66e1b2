/*
 * Renders each JSON object as a two-line row (title and meta) in one of four formats, chosen by
 * the constructor flags, and hands the clicked object back through onClick. The flags are checked
 * in a fixed order (contact, SMS, radar, then the default lead-style format), so if several are
 * true, the first one wins. Fields are read with optString, so a missing key shows up as an empty
 * string rather than throwing.
 */
package lt.fenritro.smsgateway

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * Universalus sąrašo adapteris — atvaizduoja JSON objektus item_row eilutėse.
 */
class SimpleAdapter(
    private val items: List<JSONObject>,
    private val isContact: Boolean = false,
    private val isSms: Boolean = false,
    private val isRadar: Boolean = false,
    private val onClick: (JSONObject) -> Unit,
) : RecyclerView.Adapter<SimpleAdapter.VH>() {

    /**
     * Looks up both text views once, when the row is inflated, so later binds reuse them without
     * searching the view tree again.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.rowTitle)
        val meta: TextView = view.findViewById(R.id.rowMeta)
    }

    /**
     * Passing parent with attachToRoot false gives the row the RecyclerView's layout params while
     * letting the adapter attach it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))

    override fun getItemCount(): Int = items.size

    /**
     * The list is read by index and is never copied or changed here, so the caller must call the
     * usual notify methods after changing it.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val obj = items[position]
        when {
            isContact -> {
                holder.title.text = obj.optString("name")
                holder.meta.text =
                    "${obj.optString("phone")} · ${obj.optString("city")} · ${obj.optString("priority")}"
            }
            isSms -> {
                // Only the exact value "inbound" gets the left arrow; any other or missing
                // direction is shown as outbound.
                val dir = if (obj.optString("direction") == "inbound") "←" else "→"
                holder.title.text = "$dir ${obj.optString("phone")} [${obj.optString("status")}]"
                holder.meta.text = obj.optString("body")
            }
            isRadar -> {
                holder.title.text = "[${obj.optString("platform")}] ${obj.optString("matched_keyword")}"
                // Long post text is cut to its first 180 characters to keep the row short.
                holder.meta.text = obj.optString("post_text").take(180)
            }
            else -> {
                // The fire mark is added only when priority is exactly "hot".
                val hot = if (obj.optString("priority") == "hot") "🔥 " else ""
                holder.title.text = hot + obj.optString("business_name")
                // Blank fields become null and are dropped, so no empty separators appear; for
                // example, city "Vilnius" with only a blank phone and category and source "web"
                // gives "Vilnius · web".
                holder.meta.text = listOfNotNull(
                    obj.optString("city").ifBlank { null },
                    obj.optString("phone").ifBlank { null },
                    obj.optString("category").ifBlank { null },
                    obj.optString("source").ifBlank { null },
                ).joinToString(" · ")
            }
        }
        // The listener is set again on every bind, so a recycled row always reports the object now
        // shown in it, not the one it showed before.
        holder.itemView.setOnClickListener { onClick(obj) }
    }
}
