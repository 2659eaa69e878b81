/*
 * Stores and reads schedule entries and their labels in two SQLite tables, ScheduleTable and
 * LabelTable, and converts rows to and from ScheduleInfo and ScheduleLabelInfo objects. Writes
 * stamp each new row with the account LoginManager currently reports, and most reads filter on an
 * account, so rows of different accounts can share the same tables. Each method catches its own
 * exceptions and reports failure through its return value: -1 from inserts, 0 from updates,
 * deletes and counts, and null or the list built so far from queries. getAllGroupedByLabel builds
 * one display list by calling getLabels, getUndoneByLabel and queryByDoneStateOrderedForAccount in
 * turn, with a header item before each group. Changing the done state also rewrites the read
 * state, and the read state drives the two unread counts.
 */
package com.elnoren.mobile.mobileoa.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnoren.mobile.R;
import com.elnoren.mobile.util.CollectionUtils;
import com.elnoren.mobile.login.LoginManager;
import com.fanzhou.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDao {

    /**
     * The single shared instance, created lazily. getInstance builds it on the first call only, so
     * a context passed on a later call has no effect.
     */
    private static ScheduleDao instance=null;
    /**
     * The application context taken from whichever context built the instance, so this long-lived
     * object does not keep an Activity alive. It is used for LoginManager lookups and for string
     * resources.
     */
    private Context context;
    /**
     * Helper built once in the constructor. Most methods open the database through it, but update,
     * countOverdueUnread, countDueReminders and updateReadState go through
     * ScheduleDbHelper.getInstance instead.
     */
    private ScheduleDbHelper dbHelper;

    private ScheduleDao(Context context){
        this.context=context.getApplicationContext();
        dbHelper=new ScheduleDbHelper(this.context);
    }
    /**
     * Returns the shared DAO and creates it from the given context on the first call. Every later
     * call returns that same object whatever context it receives.
     */
    public static ScheduleDao getInstance(Context context){
        if(instance==null){
            instance=new ScheduleDao(context);
        }
        return instance;
    }

    /**
     * Passes each item to insert one at a time. A null or empty list does nothing, and the new row
     * ids are discarded. Because insert catches its own errors, one failing item does not stop the
     * items after it.
     */
    public void insertAll(List<ScheduleInfo> data){
        if(data!=null&&data.size()>0)
        for(ScheduleInfo one:data){
            insert(one);
        }
    }

    /**
     *
     *向数据库中插入一条日程
     */
    public int insert(ScheduleInfo scheduleInfo){
        // Stays -1 unless the insert succeeds. The new id is returned but not written back into
        // scheduleInfo, so a caller that needs the row id must use the return value.
        int id=-1;
        try {
            SQLiteDatabase db=dbHelper.getReadableDatabase();
            ContentValues cv=new ContentValues();
            // These keys must match the column names the query methods read back, such as lable,
            // lableId and creattime, so that a value written here comes back unchanged through
            // queryById and the list queries.
            cv.put("title", scheduleInfo.getTitle());
            cv.put("content", scheduleInfo.getContent());
            cv.put("priority",scheduleInfo.getPriority());
            cv.put("priorityname",scheduleInfo.getPriorityname());
            cv.put("remindtime",scheduleInfo.getRemindTime());
            // The creation time is always the current clock in milliseconds. Any creattime already
            // set on scheduleInfo is ignored here, whereas update writes the object's own
            // creattime value.
            cv.put("creattime",System.currentTimeMillis());//创建时间
            cv.put("happentime",scheduleInfo.getHappentime());
            cv.put("remindState",scheduleInfo.getRemindState());//提醒开关状态
            cv.put("donestate",scheduleInfo.getDonestate());//完成状态
            cv.put("lable",scheduleInfo.getLable());
            cv.put("lableId",scheduleInfo.getLableId());
            cv.put("readstate", scheduleInfo.getReadstate());
            cv.put("orderposition", scheduleInfo.getOrderposition());
            cv.put("typefrom",scheduleInfo.getTypefrom());
            cv.put("attContent",scheduleInfo.getAttContent());
            // The account column is filled only when LoginManager reports a non-empty account.
            // Otherwise the column is left out of the row and takes the table's default, and the
            // row appears in account-filtered queries only after updateAccount sets an account on
            // it.
            if (!StringUtils.isEmpty(LoginManager.getInstance(context).getAccount())) {
                cv.put("account", LoginManager.getInstance(context).getAccount());
            }
            // SQLiteDatabase.insert returns the row id as a long, or -1 on failure, and the cast
            // to int keeps that -1 unchanged.
            id=(int) db.insert("ScheduleTable",null, cv);
        }catch (Exception e){
            e.printStackTrace();
        }
        return id;
    }
    /**
     * 删除一条记录
     *
     * @param id id of the data need to be deleted
     */
    public int deleteById(int id) {
        // Number of rows removed: the count of rows carrying this id, or 0 when nothing matched or
        // the delete threw.
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The id is bound as a string argument in place of the ?, not written into the where
            // clause text.
            result = db.delete("ScheduleTable",
                    "id = ?",
                    new String[]{id + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**更新一条数据*/
    public int update(ScheduleInfo scheduleInfo){
        // Overwrites every listed column of the row with the same id using the values on
        // scheduleInfo, creattime included. Any field left unset on the object therefore replaces
        // the stored value, so the object is best taken from queryById or a list query first.
        // Returns the number of rows updated, or 0 when none matched or the update threw.
        int ret=0;
        try {
            SQLiteDatabase db=ScheduleDbHelper.getInstance(context).getReadableDatabase();
            ContentValues values = new ContentValues();
            // Writing id sets it to the value it already has, because the where clause below
            // selects the row by that same id.
            values.put("id",scheduleInfo.getId());
            values.put("title",scheduleInfo.getTitle());
            values.put("content",scheduleInfo.getContent());
            values.put("priority",scheduleInfo.getPriority());
            values.put("priorityname",scheduleInfo.getPriorityname());
            values.put("happentime",scheduleInfo.getHappentime());
            values.put("remindtime",scheduleInfo.getRemindTime());
            values.put("creattime",scheduleInfo.getCreattime());
            values.put("remindState",scheduleInfo.getRemindState());
            values.put("donestate",scheduleInfo.getDonestate());
            values.put("readstate",scheduleInfo.getReadstate());
            values.put("orderposition",scheduleInfo.getOrderposition());
            values.put("lable",scheduleInfo.getLable());
            values.put("lableId",scheduleInfo.getLableId());
            values.put("typefrom",scheduleInfo.getTypefrom());
            values.put("attContent",scheduleInfo.getAttContent());
            // Same rule as insert. With no known account, the account column is left out of the
            // update, so the row keeps the account it already stored.
            if (!StringUtils.isEmpty(LoginManager.getInstance(context).getAccount())) {
                values.put("account", LoginManager.getInstance(context).getAccount());
            }
            String whereClause="id=?";
            // Only the row whose id equals scheduleInfo.getId() is touched. An id that matches no
            // row gives a result of 0 and no error.
            ret=db.update("ScheduleTable",values,whereClause,new String[]{scheduleInfo.getId()+""});
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**根据Id查询*/
    public ScheduleInfo queryById(int id){
        // Stays null unless a row with this id is found. Only the first matching row is read.
        ScheduleInfo scheduleInfo = null;
        String title;
        String content;
        String lable;
        int priority;
        String priorityname;
        long remindTime;
        long createtime;
        long happentime;
        int remindState;
        int donestate;
        int readstate;
        int orderposition;
        int lableId;
        int typefrom;
        String attContent;
        String account;
        Cursor cursor=null;
        try{
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor=db.query("ScheduleTable",new String[]{"id","account","title","readstate",
                            "content","donestate",
                            "remindtime","happentime",
                            "creattime","remindState","lable",
                            "lableId",
                            "priority", "priorityname", "orderposition",
                            "typefrom", "attContent"
                    },
                    "id=?",
                    new String[]{id + ""},
                    null, null, null
            );
            // On a fresh cursor, moveToNext moves to the first row and returns false when the
            // result is empty. So for an unknown id no ScheduleInfo is built and null is returned.
            if (cursor != null && cursor.moveToNext()) {
                // Columns are looked up by name with getColumnIndex, so the order of the
                // projection above does not matter, but every name read here must appear in it. A
                // missing name gives index -1, the read fails, and the catch below swallows the
                // error.
                title = cursor.getString(cursor.getColumnIndex("title"));
                content = cursor.getString(cursor.getColumnIndex("content"));
                lable = cursor.getString(cursor.getColumnIndex("lable"));
                priority = cursor.getInt(cursor.getColumnIndex("priority"));
                priorityname = cursor.getString(cursor.getColumnIndex("priorityname"));
                remindTime = cursor.getLong(cursor.getColumnIndex("remindtime"));
                createtime = cursor.getLong(cursor.getColumnIndex("creattime"));
                happentime = cursor.getLong(cursor.getColumnIndex("happentime"));
                remindState = cursor.getInt(cursor.getColumnIndex("remindState"));
                donestate = cursor.getInt(cursor.getColumnIndex("donestate"));
                readstate = cursor.getInt(cursor.getColumnIndex("readstate"));
                orderposition = cursor.getInt(cursor.getColumnIndex("orderposition"));
                lableId = cursor.getInt(cursor.getColumnIndex("lableId"));
                typefrom = cursor.getInt(cursor.getColumnIndex("typefrom"));
                attContent = cursor.getString(cursor.getColumnIndex("attContent"));
                account = cursor.getString(cursor.getColumnIndex("account"));
                scheduleInfo = new ScheduleInfo();
                // The id comes from the parameter, not the row, because the where clause makes the
                // two equal.
                scheduleInfo.setId(id);
                scheduleInfo.setTitle(title);
                scheduleInfo.setContent(content);
                scheduleInfo.setLable(lable);
                scheduleInfo.setPriority(priority);
                scheduleInfo.setPriorityname(priorityname);
                scheduleInfo.setCreattime(createtime);
                scheduleInfo.setRemindTime(remindTime);
                scheduleInfo.setHappentime(happentime);
                scheduleInfo.setDonestate(donestate);
                scheduleInfo.setReadstate(readstate);
                scheduleInfo.setRemindState(remindState);
                scheduleInfo.setOrderposition(orderposition);
                scheduleInfo.setLableId(lableId);
                scheduleInfo.setTypefrom(typefrom);
                scheduleInfo.setAttContent(attContent);
                scheduleInfo.setAccount(account);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The cursor is closed in finally so it is released whether the read succeeded, found
            // nothing or threw. Any error from close itself is ignored.
            if(cursor!=null)
                try{
                    cursor.close();
                }catch (Exception e){

                }
        }
        return scheduleInfo;
    }
    /**根据完成状态和账户查询 按how列倒序排列*/
    public List<ScheduleInfo> queryByDoneStateOrderedForAccount(int doneState,String how,String account) {
        // Collects every row with the given done state and account. If an exception occurs part
        // way through, the rows read so far are still returned.
        List<ScheduleInfo> scheduleInfoList = new ArrayList<ScheduleInfo>();
        ScheduleInfo scheduleInfo;
        int id;
        String title;
        String content;
        String lable;
        int priority;
        String priorityname;
        long remindTime;
        long createtime;
        long happentime;
        int remindState;
        int donestate;
        int readstate;
        int orderposition;
        int lableId;
        int typefrom;
        String attContent;
        String acc;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // how is placed as raw text into the ORDER BY clause, so it must be a column name of
            // ScheduleTable; rows that tie on it fall back to happentime descending. For example,
            // how = "priority" gives "priority desc,happentime desc": priority 2 comes before 1,
            // and among equal priorities the later happentime comes first. With how =
            // "happentime", as getAllGroupedByLabel passes, the second key only repeats the first.
            cursor = db.query("ScheduleTable",
                    new String[]{"id","account","title","readstate",
                            "content","priority",
                            "priorityname", "remindtime",
                            "creattime","happentime",
                            "remindState","donestate",
                            "orderposition","lable",
                            "lableId","typefrom",
                            "attContent"
                    },
                    "donestate=? and account=?",
                    new String[]{doneState+"",account},
                    null, null,
                    how+" desc,happentime desc"
            );

            // Each row becomes a new ScheduleInfo added to the list in cursor order, so the list
            // keeps the SQL ordering. A null cursor skips the loop and leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                content = cursor.getString(cursor.getColumnIndex("content"));
                lable = cursor.getString(cursor.getColumnIndex("lable"));
                priority = cursor.getInt(cursor.getColumnIndex("priority"));
                priorityname = cursor.getString(cursor.getColumnIndex("priorityname"));
                remindTime = cursor.getLong(cursor.getColumnIndex("remindtime"));
                createtime = cursor.getLong(cursor.getColumnIndex("creattime"));
                happentime = cursor.getLong(cursor.getColumnIndex("happentime"));
                remindState = cursor.getInt(cursor.getColumnIndex("remindState"));
                donestate = cursor.getInt(cursor.getColumnIndex("donestate"));
                readstate = cursor.getInt(cursor.getColumnIndex("readstate"));
                orderposition = cursor.getInt(cursor.getColumnIndex("orderposition"));
                lableId = cursor.getInt(cursor.getColumnIndex("lableId"));
                typefrom = cursor.getInt(cursor.getColumnIndex("typefrom"));
                attContent = cursor.getString(cursor.getColumnIndex("attContent"));
                acc = cursor.getString(cursor.getColumnIndex("account"));
                scheduleInfo = new ScheduleInfo();
                scheduleInfo.setId(id);
                scheduleInfo.setTitle(title);
                scheduleInfo.setContent(content);
                scheduleInfo.setLable(lable);
                scheduleInfo.setPriority(priority);
                scheduleInfo.setPriorityname(priorityname);
                scheduleInfo.setCreattime(createtime);
                scheduleInfo.setRemindTime(remindTime);
                scheduleInfo.setHappentime(happentime);
                scheduleInfo.setDonestate(donestate);
                scheduleInfo.setReadstate(readstate);
                scheduleInfo.setRemindState(remindState);
                scheduleInfo.setOrderposition(orderposition);
                scheduleInfo.setLableId(lableId);
                scheduleInfo.setTypefrom(typefrom);
                scheduleInfo.setAttContent(attContent);
                scheduleInfo.setAccount(acc);
                scheduleInfoList.add(scheduleInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return scheduleInfoList;
    }
    /**根据完成状态查出来的 请标明排序列how*/
    public List<ScheduleInfo> queryByDoneStateOrdered(int doneState,String how) {
        // Same filter and ordering as queryByDoneStateOrderedForAccount. The only difference is
        // that the account is read from LoginManager at call time, not passed in by the caller.
        List<ScheduleInfo> scheduleInfoList = new ArrayList<ScheduleInfo>();
        ScheduleInfo scheduleInfo;
        int id;
        String title;
        String content;
        String lable;
        int priority;
        String priorityname;
        long remindTime;
        long createtime;
        long happentime;
        int remindState;
        int donestate;
        int readstate;
        int orderposition;
        int lableId;
        int typefrom;
        String attContent;
        String acc;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // If LoginManager reports no account, the second bind argument is null. SQLiteDatabase
            // rejects null bind values by throwing, and the catch then returns the empty list.
            cursor = db.query("ScheduleTable",
                    new String[]{"id","account","title","readstate",
                            "content","priority",
                            "priorityname", "remindtime",
                            "creattime","happentime",
                            "remindState","donestate",
                            "orderposition","lable",
                            "lableId","typefrom",
                            "attContent"
                    },
                    "donestate=? and account=?",
                    new String[]{doneState+"", LoginManager.getInstance(context).getAccount()},
                    null, null,
                    how+" desc,happentime desc"
            );

            while (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                content = cursor.getString(cursor.getColumnIndex("content"));
                lable = cursor.getString(cursor.getColumnIndex("lable"));
                priority = cursor.getInt(cursor.getColumnIndex("priority"));
                priorityname = cursor.getString(cursor.getColumnIndex("priorityname"));
                remindTime = cursor.getLong(cursor.getColumnIndex("remindtime"));
                createtime = cursor.getLong(cursor.getColumnIndex("creattime"));
                happentime = cursor.getLong(cursor.getColumnIndex("happentime"));
                remindState = cursor.getInt(cursor.getColumnIndex("remindState"));
                donestate = cursor.getInt(cursor.getColumnIndex("donestate"));
                readstate = cursor.getInt(cursor.getColumnIndex("readstate"));
                orderposition = cursor.getInt(cursor.getColumnIndex("orderposition"));
                lableId = cursor.getInt(cursor.getColumnIndex("lableId"));
                typefrom = cursor.getInt(cursor.getColumnIndex("typefrom"));
                attContent = cursor.getString(cursor.getColumnIndex("attContent"));
                acc = cursor.getString(cursor.getColumnIndex("account"));

                scheduleInfo = new ScheduleInfo();
                scheduleInfo.setId(id);
                scheduleInfo.setTitle(title);
                scheduleInfo.setContent(content);
                scheduleInfo.setLable(lable);
                scheduleInfo.setPriority(priority);
                scheduleInfo.setPriorityname(priorityname);
                scheduleInfo.setCreattime(createtime);
                scheduleInfo.setRemindTime(remindTime);
                scheduleInfo.setHappentime(happentime);
                scheduleInfo.setDonestate(donestate);
                scheduleInfo.setReadstate(readstate);
                scheduleInfo.setRemindState(remindState);
                scheduleInfo.setOrderposition(orderposition);
                scheduleInfo.setLableId(lableId);
                scheduleInfo.setTypefrom(typefrom);
                scheduleInfo.setAttContent(attContent);
                scheduleInfo.setAccount(acc);
                scheduleInfoList.add(scheduleInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return scheduleInfoList;
    }
    /**
     * 根据完成状态 按手动调整顺序排序*/
    public List<ScheduleInfo> queryByDoneStateSortedByPosition(int doneState, String account) {
        // Rows of one done state and account in the order given by the orderposition column.
        List<ScheduleInfo> scheduleInfoList = new ArrayList<ScheduleInfo>();
        ScheduleInfo scheduleInfo;
        int id;
        String title;
        String content;
        String lable;
        int priority;
        String priorityname;
        long remindTime;
        long createtime;
        long happentime;
        int remindState;
        int donestate;
        int readstate;
        int orderposition;
        int lableId;
        int typefrom;
        String attContent;
        String acc;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Sorts by orderposition ascending, then by newest creattime among equal positions.
            // For example, rows (position 0, created 5), (0, 9) and (1, 3) come back as the rows
            // created at 9, 5 and 3.
            cursor = db.query("ScheduleTable",
                    new String[]{"id","account","title",
                            "content","priority",
                            "priorityname", "remindtime",
                            "creattime","happentime",
                            "remindState","readstate",
                            "donestate","orderposition",
                            "lable","lableId",
                            "typefrom","attContent"
                    },
                    "donestate=? and account=?",
                    new String[]{doneState + "",account},
                    null, null,
                    "orderposition asc," +
                            "creattime desc"
            );
            while (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                content = cursor.getString(cursor.getColumnIndex("content"));
                lable = cursor.getString(cursor.getColumnIndex("lable"));
                priority = cursor.getInt(cursor.getColumnIndex("priority"));
                priorityname = cursor.getString(cursor.getColumnIndex("priorityname"));
                remindTime = cursor.getLong(cursor.getColumnIndex("remindtime"));
                createtime = cursor.getLong(cursor.getColumnIndex("creattime"));
                happentime = cursor.getLong(cursor.getColumnIndex("happentime"));
                remindState = cursor.getInt(cursor.getColumnIndex("remindState"));
                donestate = cursor.getInt(cursor.getColumnIndex("donestate"));
                readstate = cursor.getInt(cursor.getColumnIndex("readstate"));
                orderposition = cursor.getInt(cursor.getColumnIndex("orderposition"));
                lableId = cursor.getInt(cursor.getColumnIndex("lableId"));
                typefrom = cursor.getInt(cursor.getColumnIndex("typefrom"));
                attContent = cursor.getString(cursor.getColumnIndex("attContent"));
                acc = cursor.getString(cursor.getColumnIndex("account"));

                scheduleInfo = new ScheduleInfo();
                scheduleInfo.setId(id);
                scheduleInfo.setTitle(title);
                scheduleInfo.setContent(content);
                scheduleInfo.setLable(lable);
                scheduleInfo.setPriority(priority);
                scheduleInfo.setPriorityname(priorityname);
                scheduleInfo.setCreattime(createtime);
                scheduleInfo.setRemindTime(remindTime);
                scheduleInfo.setHappentime(happentime);
                scheduleInfo.setDonestate(donestate);
                scheduleInfo.setReadstate(readstate);
                scheduleInfo.setRemindState(remindState);
                scheduleInfo.setOrderposition(orderposition);
                scheduleInfo.setLableId(lableId);
                scheduleInfo.setTypefrom(typefrom);
                scheduleInfo.setAttContent(attContent);
                scheduleInfo.setAccount(acc);
                scheduleInfoList.add(scheduleInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return scheduleInfoList;
    }
    /**
     * 根据完成状态 按优先级排序*/
    public List<ScheduleInfo> queryByDoneStateSortedByPriority(int doneState, String account) {
        // Rows of one done state and account, highest priority number first.
        List<ScheduleInfo> scheduleInfoList = new ArrayList<ScheduleInfo>();
        ScheduleInfo scheduleInfo;
        int id;
        String title;
        String content;
        String lable;
        int priority;
        String priorityname;
        long remindTime;
        long createtime;
        long happentime;
        int remindState;
        int donestate;
        int readstate;
        int orderposition;
        int lableId;
        int typefrom;
        String attContent;
        String acc;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Sorts by priority descending only, so a priority 3 row comes before a priority 1
            // row. Rows that share a priority come back in whatever order SQLite yields them.
            cursor = db.query("ScheduleTable",
                    new String[]{"id","account","title",
                            "content","priority",
                            "priorityname", "remindtime",
                            "creattime","happentime",
                            "remindState","readstate",
                            "donestate","orderposition",
                            "lable","lableId",
                            "typefrom","attContent"
                    },
                    "donestate=? and account=?",
                    new String[]{doneState+"",account},
                    null, null,
                    "priority desc"
            );
            while (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                content = cursor.getString(cursor.getColumnIndex("content"));
                lable = cursor.getString(cursor.getColumnIndex("lable"));
                priority = cursor.getInt(cursor.getColumnIndex("priority"));
                priorityname = cursor.getString(cursor.getColumnIndex("priorityname"));
                remindTime = cursor.getLong(cursor.getColumnIndex("remindtime"));
                createtime = cursor.getLong(cursor.getColumnIndex("creattime"));
                happentime = cursor.getLong(cursor.getColumnIndex("happentime"));
                remindState = cursor.getInt(cursor.getColumnIndex("remindState"));
                donestate = cursor.getInt(cursor.getColumnIndex("donestate"));
                readstate = cursor.getInt(cursor.getColumnIndex("readstate"));
                orderposition = cursor.getInt(cursor.getColumnIndex("orderposition"));
                lableId = cursor.getInt(cursor.getColumnIndex("lableId"));
                typefrom = cursor.getInt(cursor.getColumnIndex("typefrom"));
                attContent = cursor.getString(cursor.getColumnIndex("attContent"));
                acc = cursor.getString(cursor.getColumnIndex("account"));

                scheduleInfo = new ScheduleInfo();
                scheduleInfo.setId(id);
                scheduleInfo.setTitle(title);
                scheduleInfo.setContent(content);
                scheduleInfo.setLable(lable);
                scheduleInfo.setPriority(priority);
                scheduleInfo.setPriorityname(priorityname);
                scheduleInfo.setCreattime(createtime);
                scheduleInfo.setRemindTime(remindTime);
                scheduleInfo.setHappentime(happentime);
                scheduleInfo.setDonestate(donestate);
                scheduleInfo.setReadstate(readstate);
                scheduleInfo.setRemindState(remindState);
                scheduleInfo.setOrderposition(orderposition);
                scheduleInfo.setLableId(lableId);
                scheduleInfo.setTypefrom(typefrom);
                scheduleInfo.setAttContent(attContent);
                scheduleInfo.setAccount(acc);
                scheduleInfoList.add(scheduleInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return scheduleInfoList;
    }
    /**
     * 根据完成状态 按时间排序*/
    public List<ScheduleInfo> queryByDoneStateSortedByHappenTime(int doneState, String account) {
        // Rows of one done state and account, earliest happentime first.
        List<ScheduleInfo> scheduleInfoList = new ArrayList<ScheduleInfo>();
        ScheduleInfo scheduleInfo;
        int id;
        String title;
        String content;
        String lable;
        int priority;
        String priorityname;
        long remindTime;
        long createtime;
        long happentime;
        int remindState;
        int donestate;
        int readstate;
        int orderposition;
        int lableId;
        int typefrom;
        String attContent;
        String acc;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Ascending happentime is the reverse of queryByDoneStateOrderedForAccount with how =
            // "happentime". For example, times 100, 300 and 200 come back as 100, 200, 300.
            cursor = db.query("ScheduleTable",
                    new String[]{"id","account","title",
                            "content","priority",
                            "priorityname", "remindtime",
                            "creattime","happentime",
                            "readstate",
                            "remindState","donestate",
                            "orderposition","lable",
                            "lableId","typefrom",
                            "attContent"
                    },
                    "donestate=? and account=?",
                    new String[]{doneState+"",account},
                    null, null,
                    "happentime asc"
            );
            while (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                content = cursor.getString(cursor.getColumnIndex("content"));
                lable = cursor.getString(cursor.getColumnIndex("lable"));
                priority = cursor.getInt(cursor.getColumnIndex("priority"));
                priorityname = cursor.getString(cursor.getColumnIndex("priorityname"));
                remindTime = cursor.getLong(cursor.getColumnIndex("remindtime"));
                createtime = cursor.getLong(cursor.getColumnIndex("creattime"));
                happentime = cursor.getLong(cursor.getColumnIndex("happentime"));
                remindState = cursor.getInt(cursor.getColumnIndex("remindState"));
                donestate = cursor.getInt(cursor.getColumnIndex("donestate"));
                readstate = cursor.getInt(cursor.getColumnIndex("readstate"));
                orderposition = cursor.getInt(cursor.getColumnIndex("orderposition"));
                lableId = cursor.getInt(cursor.getColumnIndex("lableId"));
                typefrom = cursor.getInt(cursor.getColumnIndex("typefrom"));
                attContent = cursor.getString(cursor.getColumnIndex("attContent"));
                acc = cursor.getString(cursor.getColumnIndex("account"));

                scheduleInfo = new ScheduleInfo();
                scheduleInfo.setId(id);
                scheduleInfo.setTitle(title);
                scheduleInfo.setContent(content);
                scheduleInfo.setLable(lable);
                scheduleInfo.setPriority(priority);
                scheduleInfo.setPriorityname(priorityname);
                scheduleInfo.setCreattime(createtime);
                scheduleInfo.setRemindTime(remindTime);
                scheduleInfo.setHappentime(happentime);
                scheduleInfo.setDonestate(donestate);
                scheduleInfo.setReadstate(readstate);
                scheduleInfo.setRemindState(remindState);
                scheduleInfo.setOrderposition(orderposition);
                scheduleInfo.setLableId(lableId);
                scheduleInfo.setTypefrom(typefrom);
                scheduleInfo.setAttContent(attContent);
                scheduleInfo.setAccount(acc);
                scheduleInfoList.add(scheduleInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return scheduleInfoList;
    }

    /**只更新完成状态*/
    public int updateDoneState(ScheduleInfo scheduleInfo, int donestate) {
        // Changes only donestate on the row with scheduleInfo's id. Only the id is read from
        // scheduleInfo, and the object itself is not modified.
        int ret = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("donestate", donestate);
            String whereClause = "id=?";
            ret = db.update("ScheduleTable", values, whereClause, new String[]{scheduleInfo.getId() + ""});
            // The read state is then set to the same number as the done state. Marking a schedule
            // done (1) also marks it read, and setting it back to 0 makes it unread again, so it
            // can return to countOverdueUnread and countDueReminders when their other conditions
            // hold. The value returned is the row count of the done-state update, not of this
            // second update.
            if (ret != -1) {
                updateReadState(donestate, scheduleInfo.getId());//跟新阅读状态
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** 更改用户登陆账户*/
    public int updateAccount(String account) {
        // Has no where clause, so every row of ScheduleTable gets this account whatever account it
        // held before. Returns how many rows changed, or 0 on failure.
        int ret = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("account", account);
            ret = db.update("ScheduleTable", values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 只更改提醒状态*/
    public int updateRemindState(ScheduleInfo scheduleInfo,int remindState){
        // Only remindState changes. countDueReminders counts a row only while this value is 1.
        int ret=0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("remindState",remindState);
            String whereClause="id=?";
            ret=db.update("ScheduleTable",values,whereClause,new String[]{scheduleInfo.getId()+""});
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * 只更改优先级状态*/
    public int updatePriority(ScheduleInfo scheduleInfo,int priority){
        // Writes priority alone. The priorityname column is not touched here; update writes both
        // columns together.
        int ret=0;
        try {
            SQLiteDatabase db=dbHelper.getReadableDatabase();
            ContentValues values=new ContentValues();
            values.put("priority",priority);
            String whereClause="id=?";
            ret=db.update("ScheduleTable",values,whereClause,new String[]{scheduleInfo.getId()+""});
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }




    /**
     *
     *向数据库中插入一条标签
     */
    public int insertLabel(ScheduleLabelInfo labelInfo){
        // Returns the new LabelTable row id, or -1 on failure. Nothing here checks whether a label
        // with the same name already exists for the account.
        int id=-1;
        try {
            SQLiteDatabase db=dbHelper.getReadableDatabase();
            ContentValues cv=new ContentValues();
            cv.put("labelname", labelInfo.getLabelName());//标签名字
            // This creation time is the key that getLabels and getLabelsNewestFirst sort on, so
            // labels keep their creation order.
            cv.put("creattime",System.currentTimeMillis());//创建时间
            if (!StringUtils.isEmpty(LoginManager.getInstance(context).getAccount())) {
                cv.put("account", LoginManager.getInstance(context).getAccount());
            }
            id=(int) db.insert("LabelTable",null, cv);
        }catch (Exception e){
            e.printStackTrace();
        }
        return id;
    }
    /** 更改用户登陆账户*/
    public int updateLabelAccount(String account) {
        // Same as updateAccount but for LabelTable: every label row gets this account, whatever
        // account it had before.
        int ret = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("account", account);
            ret = db.update("LabelTable", values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**删除一个标签*/
    public int deleteLabel(ScheduleLabelInfo scheduleLabelInfo){
        // Returns the number of label rows deleted, or 0 when the id matched none or a step threw.
        int ret=0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            ContentValues values=new ContentValues();
            values.put("lableId",0);
            // Schedules that pointed at this label are moved to lableId 0 first, which
            // getAllGroupedByLabel shows under the default heading. The row count of this update
            // is not returned, and the lable text column of those schedules is left as it was.
            db.update("ScheduleTable",values,"lableId=?",new String[]{scheduleLabelInfo.getId()+""});


            // The two statements run separately, so if this delete throws, the schedules have
            // already been moved to lableId 0.
            ret = db.delete("LabelTable",
                    "id = ?",
                    new String[]{scheduleLabelInfo.getId()+""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * 查询账户下所有的标签*/
    public List<ScheduleLabelInfo> getLabels(String account) {
        // All labels of the account, oldest first by creattime. This order sets the order of the
        // label groups in getAllGroupedByLabel.
        List<ScheduleLabelInfo> scheduleLabels=new ArrayList<ScheduleLabelInfo>();
        int id;
        String labelname;
        long creattime;
        String acc;
        ScheduleLabelInfo info=null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db=dbHelper.getReadableDatabase();
            // Only rows whose account column equals the argument are returned. The bind value is
            // the account string itself.
            cursor=db.query("LabelTable",new String[]{"id","account",
                            "labelname","creattime"},
                    "account=?",
                    new String[]{account},
                    null, null, "creattime asc"
            );
            while(cursor!=null&&cursor.moveToNext()){
                id=cursor.getInt(cursor.getColumnIndex("id"));
                labelname=cursor.getString(cursor.getColumnIndex("labelname"));
                creattime=cursor.getLong(cursor.getColumnIndex("creattime"));
                acc=cursor.getString(cursor.getColumnIndex("account"));

                info=new ScheduleLabelInfo();
                info.setId(id);
                info.setLabelName(labelname);
                info.setCreattime(creattime);
                info.setAccount(acc);

                scheduleLabels.add(info);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor!=null)
                try{
                    cursor.close();
                }catch (Exception e){

                }
        }
        return scheduleLabels;
    }
    /**通过标签的Name查询标签*/
    public ScheduleLabelInfo getLabelByName(String name,String account){
        // Returns the first label of this account whose name matches exactly, or null. No order is
        // given, so when several labels share a name, which one is returned is not defined.
        ScheduleLabelInfo info=null;
        int id;
        String labelname;
        long creattime;
        Cursor cursor=null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("LabelTable", new String[]{"id",
                    "labelname", "creattime", "account"},
                    "labelname=? and account=?",
                    new String[]{name, account},
                    null, null, null
            );
            // moveToNext returns false on an empty result, leaving info null.
            if (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                labelname = cursor.getString(cursor.getColumnIndex("labelname"));
                creattime = cursor.getLong(cursor.getColumnIndex("creattime"));
                info = new ScheduleLabelInfo();
                info.setId(id);
                info.setLabelName(labelname);
                info.setCreattime(creattime);
                // The account is set from the argument, not read from the row; the two are equal
                // because the where clause filters on it.
                info.setAccount(account);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor!=null)
                try{
                    cursor.close();
                }catch (Exception e){

                }
        }
        return info;
    }
    /**
     * 查询数据库中所有的标签按时间倒序排列*/
    public List<ScheduleLabelInfo> getLabelsNewestFirst(String account) {
        // Same labels as getLabels, newest first. The account column is selected but never read,
        // so the returned items carry no account.
        List<ScheduleLabelInfo> scheduleLabels=new ArrayList<ScheduleLabelInfo>();
        int id;
        String labelname;
        long creattime;
        ScheduleLabelInfo info=null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db=dbHelper.getReadableDatabase();
            cursor=db.query("LabelTable",new String[]{"id",
                            "labelname","creattime",
                            "account"
                    },"account=?",
                    new String[]{account},
                    null,null,"creattime desc"
            );
            while(cursor!=null&&cursor.moveToNext()){
                id=cursor.getInt(cursor.getColumnIndex("id"));
                labelname=cursor.getString(cursor.getColumnIndex("labelname"));
                creattime=cursor.getLong(cursor.getColumnIndex("creattime"));

                info=new ScheduleLabelInfo();
                info.setId(id);
                info.setLabelName(labelname);
                info.setCreattime(creattime);

                scheduleLabels.add(info);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor!=null)
                try{
                    cursor.close();
                }catch (Exception e){

                }
        }
        return scheduleLabels;
    }


    /**
     * 根据未完结日程标签 查出来日程*/
    public List<ScheduleInfo> getUndoneByLabel(int lableId, String account) {
        // Unfinished schedules (donestate 0) of one label and account, latest happentime first.
        // Passing lableId 0 selects schedules without a label, including those moved there by
        // deleteLabel.
        List<ScheduleInfo> scheduleInfoList = new ArrayList<ScheduleInfo>();
        ScheduleInfo scheduleInfo;
        int id;
        String title;
        String content;
        String lable;
        int priority;
        String priorityname;
        long remindTime;
        long createtime;
        long happentime;
        int remindState;
        int donestate;
        int readstate;
        int orderposition;
        int lableid;
        int typefrom;
        String attContent;
        String acc;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The done state is fixed to "0" in the bind arguments, so finished schedules never
            // appear here whatever label they have.
            cursor = db.query("ScheduleTable",
                    new String[]{"id","account","title",
                            "content","priority",
                            "priorityname", "remindtime",
                            "creattime","happentime",
                            "readstate",
                            "remindState","donestate",
                            "orderposition","lable",
                            "lableId","typefrom",
                            "attContent"
                    },
                    "lableId=? and donestate=? and account=?",
                    new String[]{lableId + "", "0", account},
                    null, null,
                    "happentime desc"
            );

            while (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                content = cursor.getString(cursor.getColumnIndex("content"));
                lable = cursor.getString(cursor.getColumnIndex("lable"));
                priority = cursor.getInt(cursor.getColumnIndex("priority"));
                priorityname = cursor.getString(cursor.getColumnIndex("priorityname"));
                remindTime = cursor.getLong(cursor.getColumnIndex("remindtime"));
                createtime = cursor.getLong(cursor.getColumnIndex("creattime"));
                happentime = cursor.getLong(cursor.getColumnIndex("happentime"));
                remindState = cursor.getInt(cursor.getColumnIndex("remindState"));
                donestate = cursor.getInt(cursor.getColumnIndex("donestate"));
                readstate = cursor.getInt(cursor.getColumnIndex("readstate"));
                orderposition = cursor.getInt(cursor.getColumnIndex("orderposition"));
                lableid = cursor.getInt(cursor.getColumnIndex("lableId"));
                typefrom = cursor.getInt(cursor.getColumnIndex("typefrom"));
                attContent = cursor.getString(cursor.getColumnIndex("attContent"));
                acc = cursor.getString(cursor.getColumnIndex("account"));

                scheduleInfo = new ScheduleInfo();
                scheduleInfo.setId(id);
                scheduleInfo.setTitle(title);
                scheduleInfo.setContent(content);
                scheduleInfo.setLable(lable);
                scheduleInfo.setPriority(priority);
                scheduleInfo.setPriorityname(priorityname);
                scheduleInfo.setCreattime(createtime);
                scheduleInfo.setRemindTime(remindTime);
                scheduleInfo.setHappentime(happentime);
                scheduleInfo.setDonestate(donestate);
                scheduleInfo.setReadstate(readstate);
                scheduleInfo.setRemindState(remindState);
                scheduleInfo.setOrderposition(orderposition);
                scheduleInfo.setLableId(lableid);
                scheduleInfo.setTypefrom(typefrom);
                scheduleInfo.setAttContent(attContent);
                scheduleInfo.setAccount(acc);
                scheduleInfoList.add(scheduleInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return scheduleInfoList;
    }

    /**
     * 查询全部日程
     * 按照 标签/默认（无标签）/完结 的顺序排列*/
    public List<ScheduleInfo> getAllGroupedByLabel(String account){
        // Builds one flat list: label groups in getLabels order, then the default group, then the
        // done group. Each group starts with a header ScheduleInfo that carries only a title and
        // flag 1. For example, label A with two undone schedules, label B with none, three
        // unlabeled undone schedules and one done schedule give: A header, 2 items, default
        // header, 3 items, done header, 1 item. That is 9 entries, and B does not appear.
        List<ScheduleLabelInfo> labels=getLabels(account);
        List<ScheduleInfo> result=new ArrayList<>();

        for (ScheduleLabelInfo info:labels){
            ScheduleInfo groupItem=new ScheduleInfo();
            groupItem.setTitle(info.getLabelName());
            // Flag 1 marks header rows. The schedule rows from the queries never have setFlag
            // called on them.
            groupItem.setFlag(1);
            List<ScheduleInfo> scheduleInfos=getUndoneByLabel(info.getId(),account);
            // The header and its items are added together only when the label has undone
            // schedules, so a label with none produces no header.
            if(!CollectionUtils.isEmpty(scheduleInfos)){
                result.add(groupItem);
                result.addAll(scheduleInfos);
            }
        }
        // The default group is built after the label loop, so unlabeled schedules always follow
        // every labelled group.
        ScheduleInfo groupOuter=new ScheduleInfo();
        groupOuter.setTitle(context.getResources().getString(R.string.schedule_default_label));
        groupOuter.setFlag(1);
        // lableId 0 collects the undone schedules that have no label.
        List<ScheduleInfo> scheduleInfosOuter=getUndoneByLabel(0,account);
        if(!CollectionUtils.isEmpty(scheduleInfosOuter)){
            result.add(groupOuter);
            result.addAll(scheduleInfosOuter);
        }
        ScheduleInfo groupDone=new ScheduleInfo();
        groupDone.setTitle(context.getResources().getString(R.string.schedule_has_done));
        groupDone.setFlag(1);
        // The done group holds every finished schedule of the account, whatever its label, latest
        // happentime first.
        List<ScheduleInfo> scheduleInfosDone=queryByDoneStateOrderedForAccount(1,"happentime",account);
        if(!CollectionUtils.isEmpty(scheduleInfosDone)){
            result.add(groupDone);
            result.addAll(scheduleInfosDone);
        }
        // An account with no schedules at all gives an empty list with no headers.
        return result;
    }

    /**
     * //查询超时未读数量
     */
    public int countOverdueUnread(String account) {
        // Counts unread, unfinished schedules of the account whose happentime lies strictly
        // between 0 and the current time. For example, at now = 1000, rows with happentime 0, 500
        // and 1500 give a count of 1: the 0 row fails happentime>0, and the 1500 row is not before
        // now.
        int overdue = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ScheduleDbHelper.getInstance(context).getReadableDatabase();
            // The current time is read once, when the bind arguments are built. Every comparison
            // in the query uses that single instant.
            cursor = db.query("ScheduleTable",
                    new String[]{"readstate", "happentime",
                            "donestate", "account"},
                    "readstate=? and  happentime>? and happentime<? and donestate=? and account=?",
                    new String[]{0 + "", 0 + "", System.currentTimeMillis() + "", 0 + "", account},
                    null, null, null
            );
            // getCount gives the number of matching rows without reading them. If the query
            // throws, the count stays 0.
            overdue = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return overdue;
    }
    /**
     * //查询提醒未读数量
     */
    public int countDueReminders(String account) {
        // Counts unread, unfinished schedules of the account whose reminder switch is on
        // (remindState 1) and whose remindtime is already before the current time.
        int reminder = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ScheduleDbHelper.getInstance(context).getReadableDatabase();
            // Unlike countOverdueUnread, remindtime has no lower bound here, so a row with
            // remindtime 0 and the switch on is also counted.
            cursor = db.query("ScheduleTable",
                    new String[]{"readstate", "donestate", "remindState", "remindtime", "account"},
                    "account=? and readstate=? and remindState=? and donestate=? and remindtime<?",
                    new String[]{account, 0 + "", 1 + "", 0 + "", System.currentTimeMillis() + ""},
                    null, null, null
            );
            reminder = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return reminder;
    }
    /**
     * 跟新阅读状态
     * @param readstate
     */
    public int updateReadState(int readstate,int id){
        // Sets readstate on the row with this id and returns the number of rows changed, or 0 when
        // none matched or the update threw. updateDoneState calls it with the done state as the
        // value.
        int ret=0;
        try {
            SQLiteDatabase db=ScheduleDbHelper.getInstance(context).getReadableDatabase();
            ContentValues values=new ContentValues();
            values.put("readstate",readstate);
            ret=db.update("ScheduleTable",values,"id=?",new String[]{""+id});
        }catch (Exception e){
            e.printStackTrace();
        }

        return ret;
    }


}
