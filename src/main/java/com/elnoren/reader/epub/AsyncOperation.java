package com.elnoren.reader.epub;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread; the LiveData gets a loading value, then the result.
 * Operations run one at a time in the order they were started, so database writes keep their order.
 */
public abstract class AsyncOperation<P, R> {
    /**
     * One thread shared by every operation, so a later operation never overtakes an earlier one.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @NonNull
    protected abstract Result<R> doInBackground(P params);

    public LiveData<Result<R>> execute(final P params) {
        final MediatorLiveData<Result<R>> liveData = new MediatorLiveData<>();
        // setValue must be called on the main thread, so execute must be called there too.
        liveData.setValue(Result.<R>loading(null));
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result<R> result;
                try {
                    result = doInBackground(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception becomes an error result with null data, so observers always
                    // get a final value.
                    result = Result.error(e.getMessage(), null);
                }
                // postValue because this runs on the worker thread.
                liveData.postValue(result);
            }
        });
        return liveData;
    }
}
