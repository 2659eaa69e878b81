/*
 * Seeds the schedule store for one signed-in account and prints what its queries return, running
 * on Robolectric's application instead of asserting anything. It writes the account into the login
 * preferences, inserts one label and four schedules, and marks the last inserted schedule done. It
 * then prints every schedule from getAllGroupedByLabel, bracketing rows whose flag is 1, followed
 * by two counts for the same account.
 */
package com.elnoren.mobile.mobileoa.schedule;

import android.content.Context;

import com.elnoren.mobile.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The schedule store in use (not a test): mvn -q test -Dtest=ScheduleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the account is stored before the DAO is first
        // obtained.
        context.getSharedPreferences(LoginManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString(LoginManager.KEY_ACCOUNT, "alice").commit();
        ScheduleDao dao = ScheduleDao.getInstance(context);
        ScheduleLabelInfo label = new ScheduleLabelInfo();
        label.setLabelName("work");
        int workId = dao.insertLabel(label);
        long now = System.currentTimeMillis();
        String[] titles = {"write report", "call the bank", "buy milk", "plan the trip"};
        // The first two schedules get the new label's id, and the last two get 0.
        int[] labels = {workId, workId, 0, 0};
        int lastId = 0;
        for (int i = 0; i < titles.length; i++) {
            ScheduleInfo s = new ScheduleInfo();
            s.setTitle(titles[i]);
            s.setLableId(labels[i]);
            // Happen times are an hour ago plus i seconds, so the first is 3600000 ms and the last
            // 3597000 ms in the past, in insertion order.
            s.setHappentime(now - 3600000L + i * 1000);
            s.setRemindState(1);
            // Every reminder time is one minute in the past.
            s.setRemindTime(now - 60000L);
            lastId = dao.insert(s);
        }
        // lastId holds the id returned for the fourth insert, "plan the trip".
        dao.updateDoneState(dao.queryById(lastId), 1);
        for (ScheduleInfo s : dao.getAllGroupedByLabel("alice")) {
            System.out.println(s.getFlag() == 1 ? "[" + s.getTitle() + "]" : "  " + s.getTitle());
        }
        System.out.println("overdue unread: " + dao.countOverdueUnread("alice"));
        System.out.println("due reminders: " + dao.countDueReminders("alice"));
    }
}
