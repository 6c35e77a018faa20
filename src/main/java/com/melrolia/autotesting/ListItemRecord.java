package com.melrolia.autotesting;

import android.content.res.Resources;

import java.io.Serializable;

/**
 * 记录ListView中每一个list item 的信息
 * 包括 是否被勾选，循环次数，item对应的名字和执行程序路径
 *         
 */
public class ListItemRecord implements Serializable {

    int itemSpinnerIndex;
    String itemName;
    String itemPath;
    boolean itemChecked;
    int[] int_res_loop_count_array;
    String[] str_res_loop_count_array;
    int runTimes;

    /**
     * 带重载参数的构造函数
     * @param _itemChecked 是否被勾选的标记
     * @param _itemSpinnerIndex 循环次数在 R.array.loop_count_array 中的下标
     * @param _itemName 如 调用getItemPath()得到的串为：system->app->fih_ui.jar，则此名字为fih_ui.jar
     * @param _itemPath 得到的完整路径
     * @param _res Resources 资源，提供loop count的信息
     */
    public ListItemRecord(
            boolean _itemChecked,
            int _itemSpinnerIndex,
            String _itemName,
            String _itemPath, Resources _res) {
        itemChecked = _itemChecked;
        itemSpinnerIndex = _itemSpinnerIndex;
        itemName = _itemName;
        itemPath = _itemPath;

        str_res_loop_count_array = _res.getStringArray(R.array.loop_count_array);
        // The string at this index of loop_count_array must parse as an int, and the index must be
        // within the array.
        runTimes = Integer.parseInt(str_res_loop_count_array[itemSpinnerIndex]);
        int_res_loop_count_array = Utility.convertStringArraytoIntArray(str_res_loop_count_array);
    }

    public ListItemRecord(
            int _itemRunTimes,
            boolean _itemChecked,
            String _itemName,
            String _itemPath, Resources _res) {
        itemChecked = _itemChecked;
        runTimes = _itemRunTimes;
        // Index -1 marks a run count that was not chosen from loop_count_array. The display code
        // then uses runTimes directly.
        itemSpinnerIndex = -1;
        itemName = _itemName;
        itemPath = _itemPath;

        str_res_loop_count_array =
                _res.getStringArray(R.array.loop_count_array);
        int_res_loop_count_array = Utility.convertStringArraytoIntArray(str_res_loop_count_array);
    }

    /**
     * 更改是否勾选
     * @param itemChecked 是否勾选标志，true为勾选，false为没有被勾选
     */
    public void setItemChecked(boolean itemChecked) {
        this.itemChecked = itemChecked;
    }

    /**
     * 取得是否被勾选
     * @return boolean型,true要被执行，false为不被执行
     */
    public boolean getItemChecked() {
        return itemChecked;
    }

    /**
     * 根据给出的下标设置相应的循环次数
     * @param itemSpinnerIndex 设置循环次数的下标
     */
    public void setItemSpinnerIndex(int itemSpinnerIndex) {
        this.itemSpinnerIndex = itemSpinnerIndex;
        // Keeps runTimes in step with the chosen index.
        runTimes = int_res_loop_count_array[itemSpinnerIndex];
    }

    /**
     * 设置循环次数
     * @param _runtimes 循环次数值
     */
    public void setRunTimes(int _runtimes) {
        runTimes = _runtimes;
        // Clears the index so that display and toString use the custom runTimes.
        itemSpinnerIndex = -1;
    }

    /**
     * 获取循环次数的下标值
     * @return 循环次数的下标
     */
    public int getItemSpinnerIndex() {
        return itemSpinnerIndex;
    }

    /**
     * 自定义loop count 的item名字
     * @param itemName 自定义loop count 的item名字
     */
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * 获取 自定义的loop count item名字
     * @return 获取 自定义的loop count item名字
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * 自定义loop count item的全路径
     * @param itemPath 自定义loop count item的全路径
     */
    public void setItemPath(String itemPath) {
        this.itemPath = itemPath;
    }

    /**
     * 获取自定义loop count item的全路径
     * @return 自定义loop count item的全路径
     */
    public String getItemPath() {
        return itemPath;
    }

    /**
     * 获取 loop count 次数
     * @return int型，这个item的循环次数
     */
    public int getRunTimes() {
        return runTimes;
    }

    /**
     * 获取 String 型 loop count 次数
     * @return String 型 loop count 次数
     */
    public String getStrRunTimes() {
        // Left-pads the count with spaces to four characters so rows line up. For example, 25
        // becomes "  25". Values of four or more digits get no padding.
        String returnStr = "";
        int space_count;
        if (itemSpinnerIndex == -1) {
            space_count = 4 - String.valueOf(runTimes).length();
        } else {
            space_count = 4 - str_res_loop_count_array[itemSpinnerIndex].length();
        }
        for (int i = 0; i < space_count; ++i) {
            returnStr += " ";
        }

        return (returnStr + 
                (itemSpinnerIndex == -1 ? String.valueOf(runTimes) :
                    str_res_loop_count_array[itemSpinnerIndex]));
    }

    @Override
    public String toString() {

        StringBuilder returnStr = new StringBuilder();

        return returnStr.append(itemName).append(" ")
                .append((itemSpinnerIndex == -1 ? runTimes : itemSpinnerIndex)).append(" ")
                .append(itemChecked).append("\n")
                .toString();
    }

    public String toReport() {
        StringBuilder returnStr = new StringBuilder();
        // "[o]" marks a checked item and "[x]" an unchecked one.
        return returnStr.append((itemChecked ? "[o]" : "[x]")).append("   ")
                .append(getStrRunTimes()).append("   ")
                .append(itemName).toString();
    }
}
