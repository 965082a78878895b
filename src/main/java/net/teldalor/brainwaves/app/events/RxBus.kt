/*
 * Relays any object to current subscribers through a PublishSubject, so a subscriber sees only
 * items sent after it subscribes.
 */
package net.teldalor.brainwaves.app.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxBus {

  private val bus = PublishSubject.create<Any>()

  fun send(o: Any) { bus.onNext(o) }

  fun toObserverable(): Observable<Any> { return bus }

  fun hasObservers(): Boolean = bus.hasObservers()
}
