/*
 * Tracks one automated run. It holds an ordered list of per-item execution records built from the
 * checked list entries, plus loop counters that callers set and read. The current record is the
 * first one not yet marked ended, and each lookup scans from the front. Being Serializable, the
 * whole run state, list included, can be written out as one object.
 */
package com.melrolia.autotesting;

import android.content.res.Resources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录Counter结果
 */
public class Counter implements Serializable {

    private static final long serialVersionUID = 3760812561783344012L;
    /**
     * 保存执行Selected包的结果记录
     */
    private List<ListItemExecutiveRecord> executiveReocrdList;

    /**
     * 列表中被勾选中的item 被执行循环的总次数
     */
    private int mTotalLoopCount;

    /**
     * loop 次数
     */
    private int mloopCount;

    public Counter() {
        executiveReocrdList = new ArrayList<ListItemExecutiveRecord>();
    }

    /**
     * 用被selected的列表来实例化Counter
     * @param recordList 用selected的Package列表
     */
    public Counter(List<ListItemRecord> recordList, Resources resources) {
        // Only checked entries become records, kept in list order, each taking the entry's run
        // count as its target. An empty or all-unchecked list gives no records, and isFinished is
        // then true.
        executiveReocrdList = new ArrayList<ListItemExecutiveRecord>();
        for (ListItemRecord sr : recordList) {
            if (sr.getItemChecked()) {
                int runTimes = sr.getRunTimes();
                String selectedFilePath = sr.getItemPath();
                executiveReocrdList.add(new ListItemExecutiveRecord(selectedFilePath, runTimes));
            }
        }
    }

    /**
     * 设置loop
     * @param loopCount loop 总次数
     */
    public void setLoopCount(int loopCount) {
        mloopCount = loopCount;
    }

    /**
     * 新增循环 次数
     */
    public void increaseLoopCount() {
        ++mloopCount;
    }

    /**
     * 获取loop总值
     * @return loop 总次数
     */
    public int getLoopCount() {
        return mloopCount;
    }

    /**
     * 设置被循环的总次数
     * 被循环的总次数等于勾选的每个item的循环次数的总和
     * @param totalLoopCount
     */
    public void setTotalLoopCount(int totalLoopCount) {
        mTotalLoopCount = totalLoopCount;
    }

    /**
     * 获取被执行的总次数
     * @return mTotalLoopCount 总次数
     */
    public int getTotalLoopCount() {
        return mTotalLoopCount;
    }

    /**
     * 获取正在被执行的 ListItemExecutiveRecord 对象
     * @return ListItemExecutiveRecord 最新的 ListItemExecutiveRecord
     */
    public ListItemExecutiveRecord getCurrentExecutiveRecord() {
        for (ListItemExecutiveRecord sir : executiveReocrdList) {
            if (!sir.gotEnd()) {
                return sir;
            }
        }
        return null;
    }

    /**
     * 取得刚被执行的 ListItemExecutiveRecord
     * @return ListItemExecutiveRecord
     */
    public ListItemExecutiveRecord getOlderExecutiveRecord() {
        // Returns the record just before the current one, or null when the current one is first.
        // Example: with A ended and B and C pending, B is current and A is returned.
        for (ListItemExecutiveRecord sir : executiveReocrdList) {
            if (!sir.gotEnd()) {
                // ListItemExecutiveRecord does not override equals, so indexOf finds this same
                // object.
                int i = executiveReocrdList.indexOf(sir);
                return i - 1 >= 0 ? executiveReocrdList.get(i - 1) : null;
            }
        }
        // This line is reached only when every record has ended, so the last record ran most
        // recently; the list must not be empty here, since index -1 throws.
        return executiveReocrdList.get(executiveReocrdList.size() - 1);
    }

    /**
     * 判断 自动化 是否 被执行完毕
     * @return 被执行完毕true 否则false
     */
    public boolean isFinished() {
        for (ListItemExecutiveRecord sir : executiveReocrdList) {
            if (!sir.gotEnd()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将执行记录的结果作为String返回
     * @return
     */
    @Override
    public String toString() {
        StringBuilder returnStr = new StringBuilder();
        for (ListItemExecutiveRecord sir : executiveReocrdList) {
            // Each record's own text already ends in a newline, so this one leaves a blank line
            // between records.
            returnStr.append(sir.toString() + "\n");
        }
        return returnStr.toString();
    }

    /**
     * 获取对应index的ListItemExecutiveRecord 对象
     * @param index int型参数 0+
     * 对应的处于列表中的位置下标
     * @return ListItemExecutiveRecord index 对应的
     * ListItemExecutiveRecord，如果index 溢出会返回null
     */
    public ListItemExecutiveRecord getExecutiveRecord(int index) {
        // An out-of-range index, negative or past the end, is caught and logged, and null is
        // returned.
        try {
            return executiveReocrdList.get(index);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 返回列表中最后一个 ListItemExecutiveRecord 对象
     * @return ListItemExecutiveRecord 最后一个
     */
    public ListItemExecutiveRecord getLastExecutiveRecord() {
        try {
            // On an empty list the index is -1; the exception is caught and null is returned.
            return executiveReocrdList.get(executiveReocrdList.size() - 1);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取ListItemExecutiveRecord 列表
     * @return List<ListItemExecutiveRecord>
     */
    public List<ListItemExecutiveRecord> getList() {
        // The live list is returned, so a caller's changes alter this Counter's records.
        return executiveReocrdList;
    }
}
