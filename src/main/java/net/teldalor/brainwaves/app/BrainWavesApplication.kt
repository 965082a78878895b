/*
 * Starts Koin once when the app process is created, passing the application context and the
 * database module so later injections resolve.
 */
package net.teldalor.brainwaves.app

import android.app.Application
import net.teldalor.brainwaves.app.di.dbModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class BrainWavesApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        startKoin {
            androidContext(this@BrainWavesApplication)
            modules(dbModule)
        }
    }
}
