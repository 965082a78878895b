package net.teldalor.brainwaves.app.features.presets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.models.Preset
import net.teldalor.brainwaves.app.utils.AppUtil

/**
 * One row per preset: name, beat, type label and a colour mark; the row calls the click listener,
 * its delete button the delete listener.
 */
class PresetListAdapter(private val context: Context) :
    RecyclerView.Adapter<PresetListAdapter.PresetViewHolder>() {

    private val presets = ArrayList<Preset>()
    private var onClick: (Preset) -> Unit = {}
    private var onDelete: (Preset) -> Unit = {}

    fun populatePresetList(list: List<Preset>) {
        presets.clear()
        presets.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnClick(listener: (Preset) -> Unit) {
        onClick = listener
    }

    fun setOnDelete(listener: (Preset) -> Unit) {
        onDelete = listener
    }

    override fun getItemCount(): Int = presets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder =
        PresetViewHolder(LayoutInflater.from(context).inflate(R.layout.item_preset, parent, false))

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        val preset = presets[position]
        holder.nameTextView.text = preset.name
        holder.resultTextView.text = AppUtil.formatResultWave(preset)
        holder.typeTextView.text = AppUtil.getPresetTypeString(preset.leftWave, preset.rightWave)
        holder.colorIndicatorView.setBackgroundColor(AppUtil.getColorIndicator(preset))
        holder.itemView.setOnClickListener { onClick(preset) }
        holder.deleteButton.setOnClickListener { onDelete(preset) }
    }

    class PresetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.presetItemNameTextView)
        val resultTextView: TextView = view.findViewById(R.id.presetItemResultTextView)
        val typeTextView: TextView = view.findViewById(R.id.presetItemTypeTextView)
        val colorIndicatorView: View = view.findViewById(R.id.presetItemColorView)
        val deleteButton: Button = view.findViewById(R.id.presetItemDeleteButton)
    }
}
