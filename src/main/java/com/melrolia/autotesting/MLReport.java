/*
 * Writes one test loop's memory-leak results into an Excel workbook through the jxl library, on a
 * background thread that the constructor starts. genReport opens an existing non-empty workbook as
 * a template and writes a copy back to the same file, so columns from earlier loops are kept;
 * otherwise it creates a new workbook. The first loop inserts a new sheet named by timestamp at
 * index 0, and later loops reuse sheet 0. Each case gets five title rows and then numbered USS
 * rows in the loop's column pair, after which the workbook is written, closed and made readable.
 */
package com.melrolia.autotesting;

import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class MLReport {
	
	private File workBookFile;
	String imei = "";
	String reportPath = "";
	int mLoopCount = 0;
	WritableWorkbook workbook;
	WritableSheet sheet;
	MemoryLeakRecord mlRecord;
	int currentCol;
	int currentRow;
	String hprof;

	public MLReport(MemoryLeakRecord mlRecord, String imei, String reportPath, int count) {
		super();
		this.mlRecord = mlRecord;
		this.imei = imei;
		this.reportPath = reportPath;
		this.mLoopCount = count;
		// each loop writes into its own pair of columns
		currentCol = (count - 1) * 2;
		// Rows restart at 0 for every loop, so each loop's block starts at the top, beside earlier
		// loops; loop 3, for example, fills columns 4 and 5.
		currentRow = 0;
		hprof = "";
		// The report is built after the constructor returns, so its caller cannot assume the file
		// is complete at that point.
		new Thread(){
			public void run() {
				genReport();
			}
		}.start();
		
	}
	
	private void genReport() {
		File reportFolder = new File(reportPath+"/.report/");
	 	if(!reportFolder.exists()) {
	 		reportFolder.mkdir();
	 		reportFolder.setExecutable(true,false);
	 		reportFolder.setReadable(true,false);
			reportFolder.setWritable(true,false);
	 	}

		// The name is the IMEI, or "report" when the IMEI is empty, followed by "_ML.xls".
		workBookFile = new File(reportPath+"/.report/"+(imei.equals("")?"report":imei)+"_ML.xls");

		try {
			// An empty existing file is only logged here; it then falls to the else branch, which
			// deletes and recreates it.
			if(workBookFile.exists() && workBookFile.length() == 0) {
				Log.w(AutoTestingMain.TAG, "ML report size is 0");
			}
			// jxl workbooks are read-only, so a writable copy is created from the read template
			// and aimed at the same file; the template is closed once copied.
			if (workBookFile.exists() && workBookFile.isFile() && workBookFile.length() > 0) {
				Workbook template = Workbook.getWorkbook(workBookFile);
				workbook = Workbook.createWorkbook(workBookFile, template);
				template.close();
			} else {
				workBookFile.delete();
				workbook = Workbook.createWorkbook(workBookFile);
			}		
			// Sheets from earlier runs are pushed right by the insert at index 0, which is why
			// later loops find this run's sheet with getSheet(0).
			if(mLoopCount == 1) {
				sheet = workbook.createSheet(getDate(new Date()), 0);
			} else {
				sheet = workbook.getSheet(0);
			}
		} catch (Exception e){
			e.printStackTrace();
			// no sheet to write into: this loop's results are not reported
			return;
		}
		for(SingleCaseMemoryLeak caseML : mlRecord.getCaseMLList()) {
			
			writeTitle(caseML);
			writeBody(caseML);
			// Leaves one blank row between cases in the same column pair.
			currentRow++;
		}
		// Sets widths in characters: a narrow index column and a wide value column.
		sheet.setColumnView(currentCol, 9);
		sheet.setColumnView(currentCol+1, 35);
		try {
			try {
				workbook.write();
			} finally {
				workbook.close();
			}
			workBookFile.setReadable(true,false);
			// Only files under the media path are handed to the media scan.
			if (workBookFile.toString().contains(AutoTestingMain.mediaPath)) {
				Log.e(AutoTestingMain.TAG, "scan ML report : "+workBookFile.toString());
				Utility.fileScan(workBookFile.toString(), AutoTestingMain.staticContext);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public String getDate(Date date) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		return df.format(date);
	}
	
	public void writeTitle(SingleCaseMemoryLeak caseML) {
		try {
			// Each addCell advances currentRow; if one fails, the remaining title rows are
			// skipped, and the rows already written stay counted.
			sheet.addCell(new Label(currentCol, currentRow++, "case : " + caseML.getCaseName()));
			sheet.addCell(new Label(currentCol, currentRow++, "pid : " + caseML.getPid()));
			sheet.addCell(new Label(currentCol, currentRow++, "pkg : " + caseML.getPackageName()));
			sheet.addCell(new Label(currentCol, currentRow++, "ML : " + caseML.getResult()));
			sheet.addCell(new Label(currentCol, currentRow++, "hprof : " + caseML.getHprofName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void writeBody(SingleCaseMemoryLeak caseML) {
		try {
			// The 1-based sample index goes in the left column and the value in the right one, so
			// three records fill three rows numbered 1, 2 and 3.
			int writeRow = 1;
			for(int rec : caseML.getUssRecords()) {
				sheet.addCell(new Label(currentCol, currentRow, "" + writeRow));
				sheet.addCell(new Label(currentCol+1, currentRow++, "" + rec));
				writeRow++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
