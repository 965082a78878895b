/*
 * Wires the app's Koin graph: one Room database named "bwdb" built from the injected Context, its
 * preset DAO, a repository over that DAO, default shared preferences behind AppPreferences, and
 * one RxBus. The three view models are created by Koin's viewModel factory and get these
 * singletons by type through get().
 */
package net.teldalor.brainwaves.app.di

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.room.Room
import net.teldalor.brainwaves.app.data.AppPreferences
import net.teldalor.brainwaves.app.data.AppPreferencesImpl
import net.teldalor.brainwaves.app.data.local.AppDatabase
import net.teldalor.brainwaves.app.data.local.PresetDao
import net.teldalor.brainwaves.app.data.local.PresetRepository
import net.teldalor.brainwaves.app.data.local.PresetRepositoryImpl
import net.teldalor.brainwaves.app.events.RxBus
import net.teldalor.brainwaves.app.features.init.InitViewModel
import net.teldalor.brainwaves.app.features.oscillators.OscillatorsViewModel
import net.teldalor.brainwaves.app.features.presets.PresetListViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val dbModule: Module = module {

    // --- Infra ---
    single { Room.databaseBuilder(get<Context>(), AppDatabase::class.java, "bwdb").build() }
    // The DAO comes from the singleton database, so repository and DAO share that one database
    // instance.
    single { get<AppDatabase>().presetDao() }

    // --- Repos / Serviços ---
    single<PresetRepository> { PresetRepositoryImpl(get<PresetDao>()) }
    single<AppPreferences> {
        // get() resolves the Context from the graph, so resolution fails if no Context is
        // registered.
        AppPreferencesImpl(PreferenceManager.getDefaultSharedPreferences(get()))
    }
    // Singleton, so every injection point shares the same bus.
    single { RxBus() }

    // --- ViewModels ---
    viewModel {
        PresetListViewModel(
            presetRepository = get()
        )
    }
    viewModel {
        OscillatorsViewModel(
            repository = get(),
            appPreferences = get(),
            rxBus = get()
        )
    }
    viewModel {
        InitViewModel(
            presetRepository = get(),
            appPreferences = get()
        )
    }
}
