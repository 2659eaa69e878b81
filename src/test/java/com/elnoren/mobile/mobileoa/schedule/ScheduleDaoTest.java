/*
 * Robolectric tests of ScheduleDao, the schedule and label store kept per account. Each test
 * clears the ScheduleDao and ScheduleDbHelper singletons by reflection and signs "alice" in
 * through LoginManager's shared preferences. It then inserts ScheduleInfo and ScheduleLabelInfo
 * rows and checks what the query, update, delete and count methods return. signIn can switch
 * accounts partway through: rows are stamped with the account signed in when they are written, and
 * methods without an account argument list the current account's rows.
 */
package com.elnoren.mobile.mobileoa.schedule;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elnoren.mobile.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDaoTest {
    private ScheduleDao dao;

    @Before
    public void setUp() throws Exception {
        // The singletons outlive a test's application, so each test starts on a fresh database.
        for (Class<?> c : new Class<?>[]{ScheduleDao.class, ScheduleDbHelper.class}) {
            // Each class must have a static field named instance, or getDeclaredField throws and
            // every test fails in setup.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // alice is the account every test writes under unless it signs in again.
        signIn("alice");
        dao = ScheduleDao.getInstance(RuntimeEnvironment.getApplication());
    }

    static void signIn(String account) {
        // commit writes synchronously, so the account is stored before the next dao call runs.
        RuntimeEnvironment.getApplication().getSharedPreferences(LoginManager.PREFS, Context.MODE_PRIVATE)
                .edit().putString(LoginManager.KEY_ACCOUNT, account).commit();
    }

    /**
     * Sets only the fields most tests compare. The first test shows that unset donestate and
     * readstate read back as 0.
     */
    static ScheduleInfo item(String title, int priority, long happentime, int labelId) {
        ScheduleInfo s = new ScheduleInfo();
        s.setTitle(title);
        s.setPriority(priority);
        s.setHappentime(happentime);
        s.setLableId(labelId);
        return s;
    }

    private static List<String> titles(List<ScheduleInfo> list) {
        List<String> out = new ArrayList<>();
        for (ScheduleInfo s : list) out.add(s.getTitle());
        return out;
    }

    @Test
    public void addStampsAccountAndTimeAndReadsEveryColumnBack() {
        ScheduleInfo s = item("t", 2, 300L, 7);
        s.setContent("c");
        s.setPriorityname("high");
        s.setRemindTime(200L);
        s.setRemindState(1);
        s.setLable("work");
        s.setOrderposition(4);
        s.setTypefrom(5);
        s.setAttContent("att");
        long before = System.currentTimeMillis();
        int id = dao.insert(s);
        assertTrue(id > 0);
        ScheduleInfo r = dao.queryById(id);
        // The expected values follow the getters below in order: id, fields as set, donestate 0,
        // readstate 0, and the signed-in account "alice".
        assertEquals(Arrays.asList(id, "t", "c", 2, "high", 200L, 300L, 1, 0, "work", 7, 0, 4, 5, "att", "alice"),
                Arrays.asList(r.getId(), r.getTitle(), r.getContent(), r.getPriority(), r.getPriorityname(), r.getRemindTime(),
                        r.getHappentime(), r.getRemindState(), r.getDonestate(), r.getLable(), r.getLableId(), r.getReadstate(),
                        r.getOrderposition(), r.getTypefrom(), r.getAttContent(), r.getAccount()));
        assertTrue(r.getCreattime() >= before);
        // An id that was never handed out yields null.
        assertNull(dao.queryById(id + 100));
        dao.insertAll(Arrays.asList(item("a", 0, 1, 0), item("b", 0, 2, 0)));
        // The two rows from insertAll join the first, giving three undone rows.
        assertEquals(3, dao.queryByDoneStateOrdered(0, "id").size());
    }

    @Test
    public void updateWritesBackAndDeleteRemovesOnce() {
        int id = dao.insert(item("old", 1, 10, 0));
        ScheduleInfo s = dao.queryById(id);
        s.setTitle("new");
        s.setPriority(3);
        // update returns the rows changed: 1 for an existing id, and 0 after the id is moved to
        // one that does not exist.
        assertEquals(1, dao.update(s));
        assertEquals("new", dao.queryById(id).getTitle());
        assertEquals(3, dao.queryById(id).getPriority());
        s.setId(id + 50);
        assertEquals(0, dao.update(s));
        // Deleting the same id twice removes it once: 1, then 0.
        assertEquals(1, dao.deleteById(id));
        assertEquals(0, dao.deleteById(id));
        assertNull(dao.queryById(id));
    }

    @Test
    public void listsByDoneStateInTheirOrders() {
        ScheduleInfo a = item("a", 1, 30, 0);
        a.setOrderposition(2);
        ScheduleInfo b = item("b", 3, 10, 0);
        b.setOrderposition(1);
        ScheduleInfo c = item("c", 2, 20, 0);
        c.setOrderposition(3);
        dao.insertAll(Arrays.asList(a, b, c));
        signIn("bob");
        dao.insert(item("other", 9, 5, 0));
        ScheduleInfo done = item("done", 0, 1, 0);
        done.setDonestate(1);
        dao.insert(done);
        // With priorities a=1, b=3 and c=2, the "priority" order is b, c, a, so higher priority
        // comes first.
        assertEquals(Arrays.asList("b", "c", "a"), titles(dao.queryByDoneStateOrderedForAccount(0, "priority", "alice")));
        // Without an account argument, only bob's undone row shows. bob's done row appears only
        // under state 1.
        assertEquals(Arrays.asList("other"), titles(dao.queryByDoneStateOrdered(0, "priority")));
        assertEquals(Arrays.asList("done"), titles(dao.queryByDoneStateOrdered(1, "priority")));
        // Positions b=1, a=2 and c=3 give the ascending order b, a, c.
        assertEquals(Arrays.asList("b", "a", "c"), titles(dao.queryByDoneStateSortedByPosition(0, "alice")));
        assertEquals(Arrays.asList("b", "c", "a"), titles(dao.queryByDoneStateSortedByPriority(0, "alice")));
        // Happen times b=10, c=20 and a=30 give the ascending order b, c, a.
        assertEquals(Arrays.asList("b", "c", "a"), titles(dao.queryByDoneStateSortedByHappenTime(0, "alice")));
    }

    @Test
    public void oneFieldUpdates() {
        int id = dao.insert(item("x", 1, 10, 0));
        ScheduleInfo s = dao.queryById(id);
        // updateDoneState also sets readstate: marking a row done reads back 1, undoing it reads
        // back 0.
        dao.updateDoneState(s, 1);
        assertEquals(1, dao.queryById(id).getDonestate());
        assertEquals(1, dao.queryById(id).getReadstate());
        dao.updateDoneState(s, 0);
        assertEquals(0, dao.queryById(id).getReadstate());
        assertEquals(1, dao.updateRemindState(s, 1));
        assertEquals(1, dao.queryById(id).getRemindState());
        assertEquals(1, dao.updatePriority(s, 4));
        assertEquals(4, dao.queryById(id).getPriority());
        // updateReadState takes the new value first and the row id second.
        assertEquals(1, dao.updateReadState(1, id));
        assertEquals(1, dao.queryById(id).getReadstate());
    }

    @Test
    public void rowsWrittenWhileSignedOutJoinTheAccountOnlyAfterUpdateAccount() {
        signIn("");
        int id = dao.insert(item("anon", 0, 1, 0));
        ScheduleLabelInfo label = new ScheduleLabelInfo();
        label.setLabelName("l");
        dao.insertLabel(label);
        // A row and a label written while the account is "" carry "" and stay invisible to alice.
        // updateAccount and updateLabelAccount each reassign the one such row here, returning 1,
        // after which alice sees both.
        assertEquals("", dao.queryById(id).getAccount());
        assertTrue(dao.queryByDoneStateSortedByPosition(0, "alice").isEmpty());
        assertTrue(dao.getLabels("alice").isEmpty());
        assertEquals(1, dao.updateAccount("alice"));
        assertEquals(1, dao.updateLabelAccount("alice"));
        assertEquals(Arrays.asList("anon"), titles(dao.queryByDoneStateSortedByPosition(0, "alice")));
        assertEquals("l", dao.getLabels("alice").get(0).getLabelName());
    }

    @Test
    public void labelsListFindAndDelete() {
        ScheduleLabelInfo first = new ScheduleLabelInfo();
        first.setLabelName("first");
        // insertLabel returns the new id, which is stored back so the label can be compared and
        // deleted later.
        first.setId(dao.insertLabel(first));
        // The pause separates the two labels' creation stamps, so the oldest-first and
        // newest-first lists start differently.
        sleep();
        ScheduleLabelInfo second = new ScheduleLabelInfo();
        second.setLabelName("second");
        dao.insertLabel(second);
        List<ScheduleLabelInfo> labels = dao.getLabels("alice");
        assertEquals("first", labels.get(0).getLabelName());
        assertEquals("alice", labels.get(0).getAccount());
        assertEquals("second", dao.getLabelsNewestFirst("alice").get(0).getLabelName());
        assertEquals(first.getId(), dao.getLabelByName("first", "alice").getId());
        // Lookup by name is per account, so bob finds nothing.
        assertNull(dao.getLabelByName("first", "bob"));
        int id = dao.insert(item("s", 0, 1, first.getId()));
        assertEquals(1, dao.deleteLabel(first));
        // Deleting a label keeps its schedules and resets their label id to 0.
        assertEquals(0, dao.queryById(id).getLableId());
        assertEquals(1, dao.getLabels("alice").size());
    }

    private static void sleep() {
        // An interruption is rethrown unchecked so the test fails instead of running on early.
        try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    @Test
    public void groupedListHasHeadersForNonEmptyGroupsOnly() {
        ScheduleLabelInfo work = new ScheduleLabelInfo();
        work.setLabelName("work");
        int workId = dao.insertLabel(work);
        ScheduleLabelInfo empty = new ScheduleLabelInfo();
        empty.setLabelName("empty");
        dao.insertLabel(empty);
        dao.insert(item("w1", 0, 10, workId));
        dao.insert(item("w2", 0, 20, workId));
        dao.insert(item("plain", 0, 5, 0));
        ScheduleInfo done = item("done", 0, 1, workId);
        done.setDonestate(1);
        dao.insert(done);
        // getUndoneByLabel lists the label's undone rows with the later happen time first: w2 at
        // 20 before w1 at 10.
        assertEquals(Arrays.asList("w2", "w1"), titles(dao.getUndoneByLabel(workId, "alice")));
        List<ScheduleInfo> all = dao.getAllGroupedByLabel("alice");
        // The grouped list holds, for each non-empty label, a header row titled with the label's
        // name followed by its undone rows, then the "默认" header with the label-0 rows, then the
        // "已完成" header with the done rows. The label "empty" gets no header.
        assertEquals(Arrays.asList("work", "w2", "w1", "默认", "plain", "已完成", "done"), titles(all));
        // Header rows carry flag 1 and schedule rows flag 0.
        assertEquals(1, all.get(0).getFlag());
        assertEquals(0, all.get(1).getFlag());
        // An account with no rows gets no headers at all.
        assertTrue(dao.getAllGroupedByLabel("bob").isEmpty());
    }

    @Test
    public void countsOverdueUnreadAndDueReminders() {
        long now = System.currentTimeMillis();
        dao.insert(item("overdue", 0, now - 1000, 0));
        dao.insert(item("future", 0, now + 100000, 0));
        ScheduleInfo read = item("read", 0, now - 1000, 0);
        read.setReadstate(1);
        dao.insert(read);
        ScheduleInfo remind = item("remind", 0, 0, 0);
        remind.setRemindState(1);
        remind.setRemindTime(now - 10);
        dao.insert(remind);
        ScheduleInfo later = item("later", 0, 0, 0);
        later.setRemindState(1);
        later.setRemindTime(now + 100000);
        dao.insert(later);
        // Of the five rows only "overdue" counts: "future" is not yet due, "read" has readstate 1,
        // and the two rows with happentime 0 are not counted either.
        assertEquals(1, dao.countOverdueUnread("alice"));
        // Only "remind" is due: its remind state is 1 and its remind time has passed, while
        // "later" still lies ahead.
        assertEquals(1, dao.countDueReminders("alice"));
        assertEquals(0, dao.countDueReminders("bob"));
    }
}
