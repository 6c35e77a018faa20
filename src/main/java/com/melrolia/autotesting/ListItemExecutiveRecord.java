package com.melrolia.autotesting;

import java.io.Serializable;
import java.util.Date;

/**
 * 该类针对List的每一个 Item作为单元记录器
 *     
 *         保存结果到Counter对象中。
 *         该类只允许同包的类使用
 */
class ListItemExecutiveRecord implements Serializable {

    /**
     * Keep this value fixed so that stored records still deserialize after compatible field
     * changes.
     */
    private static final long serialVersionUID = -5675619808499013012L;

    /**
     * These are error codes stored in errorType. metError maps them to the text in errorStr. Any
     * other code leaves errorStr unchanged, "n/a" by default.
     */
    public static final int FAIL = -1;
    public static final int FC = 1;
    public static final int ANR = 2;
    public static final int TOMBSTONE = 3;
    public static final int REBOOT = 4;
    public static final int PR_FAIL =5;
    public final static int MONKEY_STOP_REQUEST = -2;

    /**
     * selected AP 对应的 Item Path
     */
    String itemPath;

    /**
     * selected AP 对应的 Item 名字
     */
    String itemName;

    /**
     * 应该执行的总次数
     */
    int amount;

    /**
     * selected file 对应的loop 是否执行完毕
     */
    boolean isEnd;

    /**
     * selected file 对应的loop 成功计数
     */
    int pass_count;

    /**
     * selected File 对应的loop失败计数
     */
    int failure_count;

    /**
     * 执行 selected File 对应的 loop 开始时的 日期
     */
    Date startTime = null;

    /**
     * 执行 selected File 对应的 loop 结束时的日期
     */
    Date endtime = null;

    /**
     * selected File 对应的 loop 异常的错误类型
     */
    int errorType = 0;

    String errorStr = "n/a";

    /**
     * selected File 对应的 loop 异常时的日期
     */
    Date exceptionTime = null;

    /**
     * selected File 对应的 loop 异常时的抓图的路径
     */
    String exceptionPicPath = "n/a";
    
    Integer mlStatus = 0;
    /**
     * 设置当前loop的泄漏状态
     * @param status
     */
    public void setMLStatus(Integer status){
        mlStatus = status;
    }
    /**
     * 获取当前loop的泄漏状态
     * @return mlStatus
     */
    public Integer getMLStatus(){
        return mlStatus;
    }

    /**
     * 设置 loop 开始的时间
     * @param startTime 开始时间
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * 设置 loop结束的时间
     * @param endTime 结束时间
     */
    public void setEndTime(Date endTime) {
        endtime = endTime;
    }

    public ListItemExecutiveRecord() {

    }

    public ListItemExecutiveRecord(String filePath, int amount) {
        itemPath = filePath;
        this.amount = amount;
        isEnd = false;
        pass_count = 0;
        failure_count = 0;
        // The name is the text after the last '/'. For example, "/sdcard/x/run.txt" gives
        // "run.txt". A path with no '/' is used whole, since lastIndexOf returns -1 and the
        // substring starts at 0.
        itemName = itemPath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * 增加一次成功记录
     */
    public void addPassCount() {
        ++pass_count;
        // The record ends only when pass plus failure equals amount exactly. For example, with
        // amount 3, two passes and one failure end it. An amount of 0 or less is never reached
        // this way, so only metError ends such a record.
        if (pass_count + failure_count == amount) {
            isEnd = true;
        }
    }

    /**
     * 增加一次失败记录
     */
    public void addFailureCount() {
        ++failure_count;
        if (failure_count + pass_count == amount) {
            isEnd = true;
        }
    }

    /**
     * 增加一次异常记录
     * @param _errorType 异常的错误类型
     * @param pic 异常的抓图的路径
     * @param currentTime 异常时的日期
     */
    public void metError(int _errorType, String pic, Date currentTime) {
        // Ends the record at once, whatever runs remain. Also stores the screenshot path and the
        // time of the error.
        errorType = _errorType;
        isEnd = true;

        switch (_errorType) {
            case MONKEY_STOP_REQUEST:
                errorStr = "Monkey stop request";
                break;
            case FAIL:
                errorStr = "Fail";
                break;
            case FC:
                errorStr = "FC";
                break;
            case ANR:
                errorStr = "ANR";
                break;
            case TOMBSTONE:
                errorStr = "Tombstone";
                break;
            case REBOOT:
                errorStr = "Reboot";
                break;
            case PR_FAIL:
                errorStr = "PR Fail";
                break;
        }
        exceptionPicPath = pic;
        exceptionTime = currentTime;
    }

    /**
     * Same mapping as above, but the screenshot path and exception time keep their previous
     * values.
     */
    public void metError(int _errorType) {
        errorType = _errorType;
        switch (_errorType) {
            case MONKEY_STOP_REQUEST:
                errorStr = "Monkey stop request";
                break;
            case FAIL:
                errorStr = "Fail";
                break;
            case FC:
                errorStr = "FC";
                break;
            case ANR:
                errorStr = "ANR";
                break;
            case TOMBSTONE:
                errorStr = "Tombstone";
                break;
            case REBOOT:
                errorStr = "Reboot";
                break;
            case PR_FAIL:
                errorStr = "PR Fail";
                break;
        }
        isEnd = true;
    }

    /**
     * 获取成功计数
     * @return int型 成功计数
     */
    public int getPassCount() {
        return pass_count;
    }

    /**
     * 获取失败计数
     * @return int型 失败计数
     */
    public int getFailureCount() {
        return failure_count;
    }

    /**
     * 获取selected File对应的路径
     * @return String型 item的路径
     */
    public String getItemPath() {
        return itemPath;
    }

    /**
     * 获取item的名字
     * @return String型 Selected File对应的item名
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * 获取item的 loop 是否执行完毕
     * @return 如果执行完毕为true，否则为false
     */
    public boolean gotEnd() {
        return isEnd;
    }

    /**
     * 获取应该执行的 总数
     * @return int 型 应该执行的总数
     */
    public int getAmount() {
        return amount;
    }

    /**
     * 获取 item剩余要执行的总数
     * @return int型 剩余要执行的总次数
     */
    public int getRemainingRun() {
        // For example, amount 10 with 6 passes and 1 failure gives 3.
        return amount - pass_count - failure_count;
    }

    /**
     * 获取 item 实际执行的总数
     * @return int型 实际执行的总次数
     */
    public int getRun() {
        return pass_count + failure_count;
    }

    @Override
    public String toString() {

        StringBuilder returnStr = new StringBuilder();

        return returnStr
                .append(itemPath.substring(itemPath.lastIndexOf("/") + 1))
                .append("( ")
                .append("pass_count:").append(pass_count).append(" ")
                .append("failure_count:").append(failure_count).append(" ")
                .append("amount:").append(amount).append(" ")
                .append("isEnd:").append(isEnd).append(" ")
                .append("startTime:").append(
                        startTime == null ? "n/a" : startTime.toString())
                .append(" ")
                .append("endTime:").append(
                        endtime == null ? "n/a" : endtime.toString()).append(" ")
                .append("errorType:").append(errorStr).append(" ")
                .append("exceptionTime:").append(
                        exceptionTime == null ? "n/a"
                                : exceptionTime.toString()).append(" ")
                .append("exceptionPicPath:").append(exceptionPicPath).append(" ")
                .append(")\n")
                .toString();
    }

    /**
     * 获取错误类型
     * @return 错误类型
     */
    public int getError() {
        return errorType;
    }

    /**
     * 取得item loop 执行的时间
     * @param start item执行开始时间
     * @param end item执行结束时间
     * @return Date型 item执行花销的时间
     */
    public Date getSpendTime(Date start, Date end) {
        // new Date(0).getTime() is 0, so the result is end minus start in milliseconds, held as a
        // Date. For example, 90000 ms apart gives new Date(90000).
        Date dif = new Date(end.getTime() - start.getTime() - new Date(0).getTime());
        return dif;
    }

    /**
     * 取得循环花销的时间
     * @return 该loop所花销的时间 返回item loop 开始时间和结束时间的时间差
     */
    public Date getSpendTime() {
        // Both setStartTime and setEndTime must have been called before this.
        return new Date(endtime.getTime() - startTime.getTime());
    }

    /**
     * 返回该item loop执行开始的时间
     * @return 该item loop执行开始的时间
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * 返回该item loop执行结束的时间
     * @return 该item loop执行结束的时间
     */
    public Date getEndTime() {
        return endtime;
    }

    /**
     * 返回该item loop异常抓到的时间
     * @return 该item loop异常抓到的时间
     */
    public Date getExceptionTime() {
        return exceptionTime;
    }

    public String getErrorStr() {
        return errorStr;
    }

    /**
     * 返回该item loop异常的截图路径
     * @return 该item loop异常的截图路径
     */
    public String getExceptionPicPath() {
        return exceptionPicPath;
    }

}
