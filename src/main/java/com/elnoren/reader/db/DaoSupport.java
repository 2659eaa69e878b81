/*
 * Adapts AsyncOperation results into plain LiveData for the DAO observe methods.
 */
package com.elnoren.reader.db;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;

import com.elnoren.reader.epub.AsyncOperation;
import com.elnoren.reader.epub.Result;

class DaoSupport {

    /**
     * The row that the query reads off the main thread, without the loading state.
     */
    static <T> LiveData<T> observe(AsyncOperation<Void, T> query) {
        final MediatorLiveData<T> liveData = new MediatorLiveData<>();
        // execute runs the query on the operation thread and posts its result back to the main
        // thread, where setValue below is allowed.
        liveData.addSource(query.execute(null), new Observer<Result<T>>() {
            @Override
            public void onChanged(Result<T> result) {
                // Drops the loading value that execute sets first, so observers receive only the
                // finished data.
                if (!result.isLoading()) {
                    liveData.setValue(result.getData());
                }
            }
        });
        return liveData;
    }
}
