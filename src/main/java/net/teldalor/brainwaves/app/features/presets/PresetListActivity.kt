/*
 * Shows the stored presets in a list and returns the one the user picks to the activity that
 * started this screen. onCreate applies the theme, connects the adapter's click and delete
 * callbacks to the view model, and asks the view model to load all presets. It then observes the
 * view model's presetList to refill the adapter. When that list is empty, a restore button
 * appears, and it runs the same restoreDefault call as the menu's reset item. Picking a preset
 * returns RESULT_OK with "id" and "name" extras, while back or up returns RESULT_CANCELED.
 */
package net.teldalor.brainwaves.app.features.presets

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.data.AppPreferences
import net.teldalor.brainwaves.app.models.Preset
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class PresetListActivity : AppCompatActivity() {
    private val presetListViewModel: PresetListViewModel by viewModel()
    private val appPreferences: AppPreferences by inject()
    private val presetsToolbar by lazy { findViewById<Toolbar>(R.id.presetsToolbar) }
    private val presetListRecyclerView by lazy { findViewById<RecyclerView>(R.id.presetListRecyclerView) }
    private val restorePresetsButton by lazy { findViewById<Button>(R.id.restorePresetsButton) }

    internal val adapter: PresetListAdapter by lazy {
        PresetListAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView, so that the inflated
        // views pick up the dark style.
        if (appPreferences.darkTheme)
            setTheme(R.style.AppDarkTheme)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_presetlist)

        // The toolbar becomes the action bar so that the presets menu and the up arrow appear in
        // it.
        setSupportActionBar(presetsToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setupRecyclerView()

        initPresetList()
        observePresetListChanges()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.presets_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.resetPresetsItem -> {
                onRestoreButtonClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow goes through onBackPressed, so it also reports RESULT_CANCELED.
        onBackPressed()
        return true
    }

    private fun initPresetList() {
        presetListViewModel.getAll()
    }

    private fun observePresetListChanges() {
        presetListViewModel.presetList.observe(this@PresetListActivity, Observer {presetList ->
            if (presetList.isEmpty()) {
                restorePresetsButton.visibility = View.VISIBLE

                restorePresetsButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onRestoreButtonClicked()
                    }
                })
                adapter.populatePresetList(presetList)
            }
            else {
                restorePresetsButton.visibility = View.GONE
                adapter.populatePresetList(presetList)
            }
        })
    }

    internal fun onRestoreButtonClicked() {
        presetListViewModel.restoreDefault()
    }

    private fun setupRecyclerView() {
        presetListRecyclerView.adapter = adapter
        setupAdapter()
    }

    private fun setupAdapter() {
        // The adapter only reports which preset was tapped or deleted. This activity decides
        // whether to return that preset or delete it through the view model.
        adapter.setOnClick { selectedPreset -> goToMainPreset(selectedPreset) }
        adapter.setOnDelete { presetToDelete -> deletePreset(presetToDelete) }
    }

    private fun deletePreset(preset: Preset) {
        presetListViewModel.deletePreset(preset)
    }

    private fun goToMainPreset(preset: Preset) {
        val returnIntent = Intent()
        val extras = Bundle()

        // The id is narrowed to Int, so the caller must read it with getInt under the key "id".
        extras.putInt("id", preset.id.toInt())
        extras.putString("name", preset.name)

        returnIntent.putExtras(extras)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the cancellation.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }
}
