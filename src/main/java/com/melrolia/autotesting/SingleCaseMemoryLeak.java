/*
 * Holds the memory-leak sampling state of one test case. A fixed-size array of readings is filled
 * in order by setMemoryLeak, and isCaseEnd becomes true once the recordLength-th reading is
 * stored. The object also carries identifiers (case name, package, pid, hprof names, report
 * folder) and a result string with a code. The MEMORY_LEAK_* values are the codes Report compares
 * a record's memory-leak status against.
 */
package com.melrolia.autotesting;

import java.io.Serializable;

public class SingleCaseMemoryLeak implements Serializable {

	private static final long serialVersionUID = -7857632463191761275L;
	int recordLength;
	int records[];
	boolean isEndRecord;
	int currentIndex;
	String caseName = "";
	String packageName = "";
	int pid = 0;
	String mResult = "unknown";
	String hprofSubName = "";
	String hprofName = "";
	String reportFolder = "";
	/**
	 * Starts at 0, which equals MEMORY_LEAK_UNKNOW.
	 */
	Integer mResultCode = 0;
	
	public static final int MEMORY_LEAK_UNKNOW = 0;
	public static final int MEMORY_LEAK_PASS = 1;
	public static final int MEMORY_LEAK_FAIL = 2;

	public SingleCaseMemoryLeak(String reportFolder,int recordLength,String caseName,String hprofSubName) {
		this.recordLength = recordLength;
		this.caseName = caseName;
		this.records = new int[recordLength];
		this.isEndRecord = false;
		this.currentIndex = 0;
		this.hprofSubName = hprofSubName;
		this.reportFolder = reportFolder;
	}

	/**
	 * Stores at the current position and then advances it. With recordLength 3, the third call
	 * sets isEndRecord, and a fourth call goes past the array's end and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setMemoryLeak(int num) {
		records[currentIndex] = num;
		currentIndex++;
		if (currentIndex == recordLength)
			isEndRecord = true;
	}

	/**
	 * Moves the write position only; isEndRecord keeps whatever value it already had.
	 */
	public void setIndex(int index) {
		currentIndex = index;
	}

	public int getIndex() {
		return currentIndex;
	}

	public boolean isCaseEnd() {
		return isEndRecord;
	}

	/**
	 * Returns the internal array itself, so changes made by the caller affect this object.
	 */
	public int[] getUssRecords() {
		return records;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public int getPid() {
		return pid;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getCaseName() {
		return caseName;
	}
	
	public void setResult(String result) {
		mResult = result;
	}
	
	public String getResult() {
		return mResult;
	}
	
	public void setResultCode(Integer resultCode){
		mResultCode = resultCode;
	}
	
	public Integer getResultCode(){
		return mResultCode;
	}
	
	public String getHprofName() {
		return hprofName;
	}
	
	public void setHprofName(String profName) {
		hprofName = profName;
	}
	
	public String getHprofSubName() {
		return hprofSubName;
	}
	
	public String getReportFolder(){
		return reportFolder;
	}
}
