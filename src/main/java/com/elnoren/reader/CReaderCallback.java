package com.elnoren.reader;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;

import com.elnoren.reader.epub.NoteLoadCallback;
import com.elnoren.reader.epub.mark.PageMark;

import java.io.File;
import java.util.List;

/**
 * Implemented by the host app. CReader forwards reader actions here; EmptyCallback is the
 * do-nothing default.
 */
public interface CReaderCallback {
    /**
     * 打开批注界面
     *
     * @param book            书籍信息
     * @param chapterMarkData 章节数据
     */
    void openNote(Activity activity, CBook book, PageMark chapterMarkData, int code);

    /**
     * 记笔记
     *
     * @param book 书籍信息
     * @param code 请求码
     */
    void takeNotes(Activity activity, CBook book, PageMark mark, int code);

    /**
     * 分享
     *
     * @param book 书籍信息
     */
    void share(Activity activity, CBook book, String text, int code);

    /**
     * 加载单个笔记数据
     *
     * @param book             书籍信息
     * @param noteLoadCallback 用于通知加载结果
     */
    void loadNote(Activity activity, CBook book, PageMark mark, NoteLoadCallback noteLoadCallback);

    /**
     * 加载 mark 集合中的笔记数据
     *
     * @param book             书籍信息
     * @param marks            被加载的MARK集合
     * @param noteLoadCallback 用于通知加载结果
     */
    void loadNotes(Activity activity, CBook book, List<PageMark> marks, NoteLoadCallback noteLoadCallback);

    /**
     * 删除笔记
     *
     * @param book 书籍信息
     */
    void deleteNote(Activity activity, CBook book, PageMark mark, DeleteCallback deleteCallback);

    /**
     * 获取用户Id
     */
    @NonNull
    String getUserId();

    /**
     * 统计分析
     */
    void statisticalAnalysis();

    /**
     * 解压pdzx格式的文件
     *
     * @param pdzxFileDir 文件地址
     * @param targetDir   解压后的路径
     * @return true 解压成功，false 解压失败
     */
    boolean unzipPdzx(Application context, File pdzxFileDir, File targetDir) throws Throwable;

}
