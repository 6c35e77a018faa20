/*
 * Holds the per-case memory-leak results of a run in insertion order, as a Serializable list that
 * MLReport reads through getCaseMLList.
 */
package com.melrolia.autotesting;

import java.io.Serializable;
import java.util.ArrayList;

class MemoryLeakRecord implements Serializable {
	
	private static final long serialVersionUID = -5265620570518585212L;
	ArrayList<SingleCaseMemoryLeak> mlList;

	public MemoryLeakRecord() {
		mlList = new ArrayList<SingleCaseMemoryLeak>();
	}
	
	public void add(SingleCaseMemoryLeak sCaseMl) {
		mlList.add(sCaseMl);
	}
	
	// returns the first case that has not ended yet
	public SingleCaseMemoryLeak getLastCase() {
		if(mlList != null) {
			for(SingleCaseMemoryLeak caseML : mlList) {
				if(caseML.isCaseEnd() == false) {
					return caseML;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		// Numbering restarts at 1 for each case, and cases are joined with no separator, one USS
		// value per line.
		String str = "";
		for(SingleCaseMemoryLeak caseML : mlList) {
			int i = 1;
			for(int uss : caseML.getUssRecords()) {
				str += i++ + " : " + uss + "\n";
			}
		}
		return str;
		
	}
	
	public ArrayList<SingleCaseMemoryLeak> getCaseMLList() {
		return mlList;
	}

}
