// Stand-in for android.arch.lifecycle livedata's MediatorLiveData (it can't load without the
// unserved livedata-core): see README. Sources are observed while the mediator is active.
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class MediatorLiveData<T> extends LiveData<T> {
    private final Map<LiveData<?>, Source<?>> sources = new HashMap<>();

    private static class Source<V> implements Observer<V> {
        final LiveData<V> liveData;
        final Observer<V> observer;
        int version = -1;

        Source(LiveData<V> liveData, Observer<V> observer) {
            this.liveData = liveData;
            this.observer = observer;
        }

        @Override
        public void onChanged(V v) {
            // a source plugged in again doesn't repeat the value it already gave
            if (version != liveData.getVersion()) {
                version = liveData.getVersion();
                observer.onChanged(v);
            }
        }
    }

    public <S> void addSource(LiveData<S> source, Observer<S> onChanged) {
        // A source added again is ignored here, even with another observer; the library throws
        // IllegalArgumentException.
        if (sources.containsKey(source)) {
            return;
        }
        Source<S> s = new Source<>(source, onChanged);
        sources.put(source, s);
        if (hasActiveObservers()) {
            source.observeForever(s);
        }
    }

    private <V> void unplug(Source<V> s) {
        s.liveData.removeObserver(s);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    protected void onActive() {
        for (Source<?> s : sources.values()) {
            plug(s);
        }
    }

    private <V> void plug(Source<V> s) {
        s.liveData.observeForever(s);
    }

    @Override
    protected void onInactive() {
        for (Source<?> s : sources.values()) {
            unplug(s);
        }
    }
}
