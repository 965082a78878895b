/*
 * Shows a splash screen that applies the saved theme, starts default-preset seeding and prints the
 * version. After 1250 ms it opens OscillatorsActivity and finishes itself. The timer's
 * subscription lives in a CompositeDisposable that onStop clears and onRestart starts again.
 */
package net.teldalor.brainwaves.app.features.init

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import net.teldalor.brainwaves.R
import net.teldalor.brainwaves.app.features.oscillators.OscillatorsActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

  val initViewModel: InitViewModel by viewModel()
  /**
   * Holds the pending timer subscription so onStop can cancel it.
   */
  val compositeDisposable = CompositeDisposable()

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate and setContentView, otherwise the layout
    // inflates with the default theme.
    if(initViewModel.isDarkTheme()) {
      setTheme(R.style.AppDarkTheme)
    }
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    initViewModel.populateDefaultPresets()

    val txtAppVersion = findViewById<TextView>(R.id.txtAppVersion)
    txtAppVersion.text = getString(R.string.app_version, "6.2.1")

    splashScreenTimer()
  }

  private fun splashScreenTimer() {
    // Observable.timer emits once after the delay on RxJava's computation scheduler by default.
    compositeDisposable.add(Observable.timer(1250, TimeUnit.MILLISECONDS)
        .subscribe {
          val mainIntent = Intent(this, OscillatorsActivity::class.java)
          startActivity(mainIntent)
          finish()
        })
  }

  override fun onStop() {
    super.onStop()
    // Clearing on stop cancels a pending timer, so leaving within 1250 ms skips the navigation
    // until onRestart starts the timer again.
    compositeDisposable.clear()
  }

  /**
   * A restart begins a fresh 1250 ms wait rather than resuming the remaining time.
   */
  override fun onRestart() {
    super.onRestart()
    splashScreenTimer()
  }
}
