/*
 * Offers one process-wide event bus: publish pushes any object onto a shared PublishSubject, and
 * listen returns only events of a chosen class. Subscribers see only events published after they
 * subscribe.
 */
package com.pelmerio.mdm.backoffice;

import io.reactivex.rxjava3.internal.operators.observable.ObservableFilter;
import io.reactivex.rxjava3.internal.operators.observable.ObservableMap;
import io.reactivex.rxjava3.subjects.PublishSubject;

public abstract class RxBus {

    public static final PublishSubject publisher = PublishSubject.create();

    public static void publish(Object event) {
        publisher.onNext(event);
    }

    // Emits only events of the given type, cast to it
    public static ObservableMap listen(Class event) {
        ObservableFilter filtered = new ObservableFilter(publisher, event::isInstance);
        return new ObservableMap(filtered, event::cast);
    }
}
