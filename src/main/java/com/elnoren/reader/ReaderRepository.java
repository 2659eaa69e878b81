/*
 * Gives one shared access point to the reader database for per-user preferences and per-user,
 * per-book reading records. Each kind has a LiveData observer, a direct find that runs on the
 * caller's thread, and a save that runs inside an AsyncOperation and reports a Result<Boolean>
 * through the LiveData that execute returns. The save methods do insert-or-update: they look the
 * row up by key first, insert when it is absent and update when it is present.
 */
package com.elnoren.reader;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.support.annotation.NonNull;

import com.elnoren.reader.db.CReaderDatabase;
import com.elnoren.reader.db.Preference;
import com.elnoren.reader.db.ReadingRecord;
import com.elnoren.reader.epub.AsyncOperation;
import com.elnoren.reader.epub.Result;

public class ReaderRepository {

    /**
     * Created lazily with double-checked locking; volatile makes the fully built instance visible
     * to callers that read it without the lock.
     */
    private static volatile ReaderRepository sInstance;
    private CReaderDatabase database;

    private ReaderRepository(Context context) {
        // Only the application context is passed on, so the singleton never holds a short-lived
        // Activity.
        database = CReaderDatabase.getInstance(context.getApplicationContext());
    }

    public static ReaderRepository getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ReaderRepository.class) {
                if (sInstance == null) {
                    sInstance = new ReaderRepository(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public LiveData<Preference> getPreference(@NonNull String userId) {
        return database.preferenceDao().observe(userId);
    }

    public Preference findPreference(String userId) {
        return database.preferenceDao().find(userId);
    }

    public LiveData<Result<Boolean>> savePreference(Preference preference) {
        // Observers of the returned LiveData see success(true) or error(message, false) once
        // doInBackground finishes.
        return new AsyncOperation<Preference, Boolean>() {
            @NonNull
            @Override
            protected Result<Boolean> doInBackground(Preference preference) {
                try {
                    //查询有无存在记录，有记录就更新，无记录就插入
                    Preference record = database.preferenceDao().find(preference.getUserId());
                    long id;
                    if (record == null) {//插入
                        // A result above 0 counts as saved; 0 or less is reported as a save error.
                        id = database.preferenceDao().insert(preference);
                        if (id > 0) {
                            return Result.success(true);
                        } else {
                            return Result.error("保存失败", false);
                        }
                    } else {//更新
                        // Any result above 0 counts as updated; 0 or less becomes an update error.
                        id = database.preferenceDao().update(preference);
                        if (id > 0) {
                            return Result.success(true);
                        } else {
                            return Result.error("更新失败", false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions become an error Result rather than propagating; the message may
                    // be null when the exception has none.
                    return Result.error(e.getMessage(), false);
                }
            }
        }.execute(preference);
    }

    public LiveData<Result<Boolean>> updatePreference(Preference preference) {
        return new AsyncOperation<Preference, Boolean>() {
            @NonNull
            @Override
            protected Result<Boolean> doInBackground(Preference preference) {
                try {
                    // Unlike savePreference there is no lookup first; the outcome depends only on
                    // the dao's save result being above 0.
                    int id = database.preferenceDao().save(preference);
                    if (id > 0) {
                        return Result.success(true);
                    } else {
                        return Result.error("保存失败", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return Result.error(e.getMessage(), false);
                }
            }
        }.execute(preference);
    }

    public LiveData<ReadingRecord> getReadingRecord(@NonNull String userId, @NonNull String bookId) {
        return database.readingRecordDao().observe(userId, bookId);
    }

    public ReadingRecord findReadingRecord(@NonNull String userId, @NonNull String bookId) {
        return database.readingRecordDao().find(userId, bookId);
    }

    public LiveData<Result<Boolean>> saveReadingRecord(ReadingRecord readingRecord) {
        return new AsyncOperation<ReadingRecord, Boolean>() {
            @NonNull
            @Override
            protected Result<Boolean> doInBackground(ReadingRecord readingRecord) {
                try {
                    //查询有无存在记录，有记录就更新，无记录就插入
                    ReadingRecord record = database.readingRecordDao().find(readingRecord.getUserId(), readingRecord.getBookId());
                    if (record == null) {//插入
                        long id = database.readingRecordDao().insert(readingRecord);
                        if (id > 0) {
                            return Result.success(true);
                        } else {
                            return Result.error("保存失败", false);
                        }
                    } else {//更新
                        // If either page field is 0, both are replaced with the stored values: for
                        // example, a stored 57 of 300 and an incoming 12 of 0 is saved as 57 of
                        // 300, so the incoming 12 is dropped too, while other fields are still
                        // updated.
                        if (readingRecord.getPageNumber() == 0 || readingRecord.getPageCount() == 0) { // 页数为0时保留原页数
                            readingRecord.setPageNumber(record.getPageNumber());
                            readingRecord.setPageCount(record.getPageCount());
                        }
                        int id = database.readingRecordDao().update(readingRecord);
                        if (id > 0) {
                            return Result.success(true);
                        } else {
                            return Result.error("更新失败", false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return Result.error(e.getMessage(), false);
                }
            }
        }.execute(readingRecord);
    }

}
