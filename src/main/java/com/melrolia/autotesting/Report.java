/*
 * Collects one test run's results and writes them out twice: as a sheet in an Excel workbook and
 * as a plain-text log. The data comes from three places: Counter objects that each hold per-case
 * executive records, a list of ListItemRecord case descriptions, and string values stored through
 * put. genReport settles the log path and starts a background thread that calls toExcel and then
 * toLog. toExcel picks the run's first and last records, names the workbook after the IMEI, and
 * drives the inner ExcelObj through writeTitle, writeSummary and finish in that order. That order
 * matters because the three steps share ExcelObj's row cursor y.
 */
package com.melrolia.autotesting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class Report implements Serializable {

	private static final long serialVersionUID = -8625722889782445180L;

	/**
	 * Keys into reportMap, which callers fill through put before a report is generated. IMEI must
	 * be present, because its value is compared with the empty string when the title and the
	 * workbook file name are built.
	 */
	public final String START_TIME = "Start Time";
	public final String END_TIME = "End Time";
	public final String RECORD_LIST = "Test Case";

	public final String IMEI = "IMEI";
	public final String PROJECT = "Project";
	public final String Android = "Android";
	public final String VERSION = "Version";
	public final String TOTAL_LOOP = "Total Loop";
	public final String MISSION_NAME = "Mission Name";

	/**
	 * Values of report_type passed to genReport. FINISHED takes the run's end time from the last
	 * counter's last record. FORCE_STOP and REBOOT take it from the record given to
	 * setLastListItemExecutiveRecord, and they write forceStopStr as the finish status.
	 */
	public static final int FINISHED = 1;
	public static final int FORCE_STOP = 2;
	public static final int REBOOT = 3;

	private String mAutoActionPath = null;
	private String mAction = null;
	/**
	 * An empty value makes genReport fall back to rootPath + "/.report/log.txt".
	 */
	private String logPathName = "";

	private int report_type;
	private String forceStopStr;
	private File workBookFile;

	/**
	 * Each Counter becomes one numbered column of the summary, and every counter is read with the
	 * case indices of the first counter.
	 */
	private List<Counter> mCounterList;
	public List<ListItemRecord> recordList;
	private ListItemExecutiveRecord lastListItemExecutiveRecord;
	private Map<String, String> reportMap;

	public Report() {
		mAction = null;
		mAutoActionPath = null;
		reportMap = new HashMap<String, String>();

	}

	public Report(String action, String autoActionPath) {
		this();
		mAction = action;
		mAutoActionPath = autoActionPath;
	}
    public void setLogPathName(String logPathName){
    	this.logPathName = logPathName;
    }
	public String getAction() {
		Log.i(AutoTestingMain.TAG, "return mAction = " + mAction);
		// A null action is reported as an empty string, although the field itself stays null.
		return (mAction == null) ? "" : mAction;
	}

	public String getAutoActionPath() {
		Log.i(AutoTestingMain.TAG, "return mAutoActionPath = " + mAutoActionPath);
		return mAutoActionPath;
	}

	/**
	 * Returns null for an empty list; the list must already exist, set through setCounterList or
	 * addCounter.
	 */
	public Counter getLastCounter() {
		int n = mCounterList.size() - 1;
		return (n < 0) ? null : mCounterList.get(n);
	}

	public void setForceStopStr(String forceStopStr) {
		this.forceStopStr = forceStopStr;
	}

	public void setLastListItemExecutiveRecord(
			ListItemExecutiveRecord lastListItemExecutiveRecord) {
		this.lastListItemExecutiveRecord = lastListItemExecutiveRecord;
	}

	public String getDate() {
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return df.format(new Date());
	}

	/**
	 * Formats the millisecond count as a time of day, so 3725000 gives "01:02:05"; values of 24
	 * hours or more wrap around.
	 */
	public String getDuration(Long time) {
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		// a duration, not a clock time: no zone offset
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date(time));
	}

	public void put(String key, String value) {
		reportMap.put(key, value);
	}

	public void setCounterList(List<Counter> mCounterList) {
		this.mCounterList = mCounterList;
	}

	/**
	 * Creates the list on first use, so counters can be added without calling setCounterList
	 * first.
	 */
	public void addCounter(Counter counter) {
		if (mCounterList == null) {
			mCounterList = new ArrayList<Counter>();
		}
		mCounterList.add(counter);
	}

	public void setRecordList(List<ListItemRecord> recordList) {
		this.recordList = recordList;
	}

	/**
	 * Both mCounterList and recordList must be set before this is called.
	 */
	public String toString() {
		StringBuilder returnStr = new StringBuilder();
		for (Counter counter : mCounterList) {
			returnStr.append(counter.toString() + "\n");
		}
		return returnStr.toString() + recordList.toString();
	}

	/**
	 * A non-empty argument replaces the stored log path and is kept for later calls. An empty
	 * argument reuses the stored path, or the default under rootPath when none was stored.
	 */
	public void genReport(int report_type,String logPathName) {

		Log.e(AutoTestingMain.TAG, "call paramter : "+logPathName);
		this.report_type = report_type;
		String pathName;
		if(!logPathName.equals("")){
			this.logPathName = logPathName;
		}
		if(this.logPathName.equals("")){
			pathName = AutoTestingMain.rootPath + "/.report/log.txt";
		}else{
			pathName = this.logPathName;
		}
		Log.e(AutoTestingMain.TAG, "runnable paramter : "+pathName);
		final String path = pathName;
		// The caller returns before either file is written. Both writers read this object's lists
		// and map while they run, so changes made in the meantime show up in the output.
		new Thread() {
			public void run() {
				Report.this.toExcel();
				if(!path.equals(""))
				Report.this.toLog(path);
			};
		}.start();
	}

	/**
	 * Builds a single sheet for one report. Cells are addressed by column x and row y, and y is
	 * advanced down the sheet by each writer.
	 */
	@SuppressLint("SimpleDateFormat")
	class ExcelObj {
		String[] titleArray = { "IMEI : ", "Project :", "Android :",
				"Version :", "Start Time :", "End Time :", "Total Loop :",
				"Test Case :" };
		/**
		 * Read once, when the object is built. It decides whether every case block carries the
		 * extra memory-leak row.
		 */
		boolean isMLModeEnabled = AutoTestingMain.prefs.getBoolean(
				"memory_leak_mode_key", false);
		WritableWorkbook workbook;
		WritableSheet sheet;
		String workBookPath;

		int FC_count = 0;
		int ANR_count = 0;
		int Tombstone_count = 0;
		int Reboot_count = 0;

		/**
		 * y is the next free row; each writer leaves it past what it wrote.
		 */
		int x = 0;
		int y = 0;
		/**
		 * Equals the number of counters. finish sizes columns 0 through this value: the label
		 * column plus one column per counter.
		 */
		int max_x_offset;

		Date startTime;
		Date endTime;

		List<ListItemRecord> recordList;
		List<Counter> mCounterList;

		public ExcelObj(Date StartDateTime, Date EndDateTime,
				List<ListItemRecord> recordList, List<Counter> mCounterList,
				File workBookFile) {

			max_x_offset = mCounterList.size();
			this.startTime = StartDateTime;
			this.endTime = EndDateTime;
			this.recordList = recordList;
			this.mCounterList = mCounterList;

			try {
				File reportFolder;
				// Chooses the folder the same way toExcel chooses the workbook's directory.
				if (mAction != null && mAction.equals(AutoTestingMain.AUTOACTION)) {

					reportFolder = new File(mAutoActionPath + "/.report/");
				} else {

					reportFolder = new File(AutoTestingMain.rootPath
							+ "/.report/");
				}

				// mkdir creates only the last path level. The folder is then made readable,
				// writable and executable for all users.
				if (!reportFolder.exists()) {
					reportFolder.mkdir();
					reportFolder.setReadable(true, false);
					reportFolder.setExecutable(true, false);
					reportFolder.setWritable(true, false);
				}

				if (workBookFile.exists() && workBookFile.length() == 0) {
					Log.w(AutoTestingMain.TAG, "report size is 0");
				}

				// Append a new sheet to an existing workbook, otherwise start a fresh one
				if (workBookFile.exists() && workBookFile.isFile()
						&& workBookFile.length() > 0) {
					// An existing, non-empty workbook is copied into a writable workbook on the
					// same file, so the new sheet is added to the sheets already there.
					Workbook template = Workbook.getWorkbook(workBookFile);
					workbook = Workbook.createWorkbook(workBookFile, template);
					template.close();
				} else {
					// A missing or empty file is replaced by a new workbook.
					workBookFile.delete();
					workbook = Workbook.createWorkbook(workBookFile);
				}

				// Inserted at index 0, so the newest run is the first sheet; the name is the start
				// time written as fourteen digits from year to second.
				sheet = workbook.createSheet(getDate1(this.startTime), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Rows 0 to 6 hold label and value pairs, and the test-case rows start at row 7. With
		 * three records, the cases fill rows 7 to 9, "Finished :" goes on row 10, and y ends at
		 * 11. With no records, "Finished :" goes on row 7.
		 */
		public void writeTitle() {
			try {
				for (int i = 0; i < titleArray.length; i++) {
					sheet.addCell(new Label(0, i, titleArray[i]));
					switch (i) {
					case 0:
						// An empty IMEI is shown as "n/a".
						sheet.addCell(new Label(1, i, reportMap.get(IMEI).equals("") ? "n/a" : reportMap.get(IMEI)));
						break;
					case 1:
						sheet.addCell(new Label(1, i, reportMap.get(PROJECT)));
						break;
					case 2:
						sheet.addCell(new Label(1, i, reportMap.get(Android)));
						break;
					case 3:
						sheet.addCell(new Label(1, i, reportMap.get(VERSION)));
						break;
					case 4:
						sheet.addCell(new Label(1, i, getDate(startTime)));
						break;
					case 5:
						sheet.addCell(new Label(1, i, getDate(endTime)));
						break;
					case 6:
						sheet.addCell(new Label(1, i, reportMap
								.get(TOTAL_LOOP)));
						break;
					case 7:
						this.y = i;
						for (ListItemRecord item : recordList) {
							sheet.addCell(new Label(1, this.y, item.toReport()));
							this.y++;
						}
						break;
					default:
						break;
					}
				}
				// Write finish status
				String tmpStr;
				sheet.addCell(new Label(0, this.y, "Finished :"));
				// Any report type other than FORCE_STOP or REBOOT also writes "[o]".
				if (report_type == Report.FINISHED) {
					tmpStr = "[o]";
				} else {
					tmpStr = "[o]";
					if (report_type == Report.FORCE_STOP) {
						tmpStr = forceStopStr;
					} else if (report_type == Report.REBOOT) {
						tmpStr = forceStopStr;
					}
				}
				sheet.addCell(new Label(1, this.y, tmpStr));
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.y++;
		}

		/**
		 * Writes one block per record in the first counter's list. For each index, it reads the
		 * record at that same index from every counter.
		 */
		public void writeSummary() {
			int counter_case_index = 0;

			for (@SuppressWarnings("unused")
			ListItemExecutiveRecord record : this.mCounterList.get(0).getList()) {
				FC_count = 0;
				ANR_count = 0;
				Tombstone_count = 0;
				Reboot_count = 0;
				writeCaseSummary(counter_case_index);
				counter_case_index++;
			}
		}

		/**
		 * Starts one row below the previous output. The block then holds: a header row of loop
		 * numbers, a row with the case name and progress, five error rows (ANR, FC, Tombstone, PR
		 * Fail, Reboot), an optional memory-leak row, and start, end and spent time. The last part
		 * lists one line per counter that reported an error.
		 */
		public void writeCaseSummary(int counterIndex) {

			this.y++;
			WritableCellFormat cellFormat = new WritableCellFormat();
			try {
				cellFormat.setAlignment(Alignment.CENTRE);
				sheet.addCell(new Label(0, this.y, ""));
				sheet.addCell(new Label(0, this.y + 1, this.mCounterList.get(0)
						.getExecutiveRecord(counterIndex).getItemName()));
				sheet.addCell(new Label(0, this.y + 2, "<ANR>", cellFormat));
				sheet.addCell(new Label(0, this.y + 3, "<FC>", cellFormat));
				sheet.addCell(new Label(0, this.y + 4, "<Tombstone>", cellFormat));
				sheet.addCell(new Label(0, this.y + 5, "<PR Fail>", cellFormat));
				sheet.addCell(new Label(0, this.y + 6, "<Reboot>", cellFormat));
				if (isMLModeEnabled) {
					sheet.addCell(new Label(0, this.y + 7, "<<Memory Leak>>",
							cellFormat));
					sheet.addCell(new Label(0, this.y + 8, "Start Time"));
					sheet.addCell(new Label(0, this.y + 9, "End Time"));
					sheet.addCell(new Label(0, this.y + 10, "Spend Time"));
				} else {
					sheet.addCell(new Label(0, this.y + 7, "Start Time"));
					sheet.addCell(new Label(0, this.y + 8, "End Time"));
					sheet.addCell(new Label(0, this.y + 9, "Spend Time"));
				}

				int x_offset = 1;
				int y_offset = this.y;

				// These local totals hide the fields of the same names and count only this case
				// across all counters.
				int FC_count = 0;
				int ANR_count = 0;
				int Tombstone_count = 0;
				int Reboot_count = 0;
				int PR_Fail_count = 0;
				for (Counter counter : this.mCounterList) {

					ListItemExecutiveRecord e = counter
							.getExecutiveRecord(counterIndex);
					y_offset = this.y;

					// The header shows the column index, so counters are numbered 1 to n.
					String tmpStr = x_offset + "";
					sheet.addCell(new Label(x_offset, y_offset, tmpStr,
							cellFormat));
					if (e.getStartTime() != null) {
						// Progress is (failures + passes)/amount. For example, 1 failure and 4
						// passes out of 10 gives "5/10", while no failures gives "0/10" whatever
						// the pass count.
						if (e.getFailureCount() > 0) {
							tmpStr = (e.getFailureCount() + e.getPassCount())
									+ "/" + e.getAmount();
						} else {
							tmpStr = "0/" + e.getAmount();
						}
						String fc_value = "0";
						String anr_value = "0";
						String tombstone_value = "0";
						String reboot_value = "0";
						String pr_fail_value = "0";
						// A record carries one error code, so at most one category gets "1", and
						// each total counts records, not error events.
						if (e.getError() == ListItemExecutiveRecord.FC) {
							FC_count = FC_count + 1;
							fc_value = "1";
						} else if (e.getError() == ListItemExecutiveRecord.ANR) {
							ANR_count = ANR_count + 1;
							anr_value = "1";
						} else if (e.getError() == ListItemExecutiveRecord.TOMBSTONE) {
							Tombstone_count = Tombstone_count + 1;
							tombstone_value = "1";
						} else if (e.getError() == ListItemExecutiveRecord.PR_FAIL) {
							PR_Fail_count = PR_Fail_count + 1;
							pr_fail_value = "1";
						} else if (e.getError() == ListItemExecutiveRecord.REBOOT) {
							Reboot_count = Reboot_count + 1;
							reboot_value = "1";
						}

						sheet.addCell(new Label(x_offset, y_offset + 1, tmpStr,
								cellFormat));
						sheet.addCell(new Label(x_offset, y_offset + 2,
								anr_value, cellFormat));
						sheet.addCell(new Label(x_offset, y_offset + 3,
								fc_value, cellFormat));

						sheet.addCell(new Label(x_offset, y_offset + 4,
								tombstone_value, cellFormat));
						sheet.addCell(new Label(x_offset, y_offset + 5,
								pr_fail_value, cellFormat));
						sheet.addCell(new Label(x_offset, y_offset + 6,
								reboot_value, cellFormat));
						Date startTime = e.getStartTime();
						Date endTime = e.getEndTime();

						if (isMLModeEnabled) {
							String leakString = "unknown";
							// Status values other than pass or fail stay "unknown".
							if (e.getMLStatus().intValue() == SingleCaseMemoryLeak.MEMORY_LEAK_PASS) {
								leakString = "seem fine";
							} else if (e.getMLStatus().intValue() == SingleCaseMemoryLeak.MEMORY_LEAK_FAIL) {
								leakString = "might leak";
							}

							sheet.addCell(new Label(x_offset, y_offset + 7,
									leakString, cellFormat));
							sheet.addCell(new Label(x_offset, y_offset + 8,
									getDate(e.getStartTime()), cellFormat));
							sheet.addCell(new Label(x_offset, y_offset + 9,
									(endTime == null) ? "n/a" : getDate(e
											.getEndTime()), cellFormat));
							// The spent-time cell has no centred format, unlike the cells around
							// it.
							sheet.addCell(new Label(
									x_offset,
									y_offset + 10,
									(endTime == null) ? "n/a" : getSpendTime(e
											.getSpendTime(startTime, endTime))));
						} else {
							sheet.addCell(new Label(x_offset, y_offset + 7,
									getDate(e.getStartTime()), cellFormat));
							sheet.addCell(new Label(x_offset, y_offset + 8,
									(endTime == null) ? "n/a" : getDate(e
											.getEndTime()), cellFormat));
							sheet.addCell(new Label(
									x_offset,
									y_offset + 9,
									(endTime == null) ? "n/a" : getSpendTime(e
											.getSpendTime(startTime, endTime))));
						}

					} else {
						// This counter never started the case, so every cell of its column is
						// "n/a". The row numbers still follow the same layout, with time rows
						// shifted down by one in memory-leak mode.
						sheet.addCell(new Label(x_offset, y_offset + 1, "n/a",
								cellFormat));
						sheet.addCell(new Label(x_offset, y_offset + 2, "n/a",
								cellFormat));
						sheet.addCell(new Label(x_offset, y_offset + 3, "n/a",
								cellFormat));

						sheet.addCell(new Label(x_offset, y_offset + 4, "n/a",
								cellFormat));
						sheet.addCell(new Label(x_offset, y_offset + 5, "n/a",
								cellFormat));
						sheet.addCell(new Label(x_offset, y_offset + 6, "n/a",
								cellFormat));
						sheet.addCell(new Label(x_offset, y_offset + 8, "n/a"));
						sheet.addCell(new Label(x_offset, y_offset + 9, "n/a"));
						if (isMLModeEnabled) {
							sheet.addCell(new Label(x_offset, y_offset + 7,
									"n/a", cellFormat));
							sheet.addCell(new Label(x_offset, y_offset + 10,
									"n/a"));
						} else {
							sheet.addCell(new Label(x_offset, y_offset + 7,
									"n/a"));
						}
					}
					x_offset = x_offset + 1;

				}

				// Write Fail Total
				sheet.addCell(new Label(x_offset, y_offset, "Fail Total",
						cellFormat));
				sheet.addCell(new Label(x_offset, y_offset + 1, "", cellFormat));
				// The totals go in the column right after the last counter and are written as
				// numeric cells, not labels.
				sheet.addCell(new jxl.write.Number(x_offset, y_offset + 2,
						ANR_count, cellFormat));
				sheet.addCell(new jxl.write.Number(x_offset, y_offset + 3,
						FC_count, cellFormat));

				sheet.addCell(new jxl.write.Number(x_offset, y_offset + 4,
						Tombstone_count, cellFormat));
				sheet.addCell(new jxl.write.Number(x_offset, y_offset + 5,
						PR_Fail_count, cellFormat));
				sheet.addCell(new jxl.write.Number(x_offset, y_offset + 6,
						Reboot_count, cellFormat));

				// Moves past the block, which spans rows y to y+9, or y to y+10 in memory-leak
				// mode, and leaves one blank row.
				this.y = this.y + 11;
				if (isMLModeEnabled) {
					this.y = this.y + 1;
				}

				for (Counter counter2 : this.mCounterList) {
					ListItemExecutiveRecord e2 = counter2
							.getExecutiveRecord(counterIndex);
					// A zero error code means no error. Each failing counter adds a row with the
					// exception time, item name, error text, run and amount, and the counter's
					// loop count over its total in column 0, plus the picture path in column 5.
					if (e2.getError() != 0) {
						String tmpPicPath = "";
						String log = getDate(e2.getExceptionTime()) + " : "
								+ "<" + e2.getItemName() + "> "
								+ e2.getErrorStr() + " at run" + " ["
								+ e2.getRun() + "/" + e2.getAmount() + " "
								+ counter2.getLoopCount() + "/"
								+ counter2.getTotalLoopCount() + "]";
						tmpPicPath = e2.getExceptionPicPath();

						sheet.addCell(new Label(0, this.y, log));
						sheet.addCell(new Label(5, this.y, tmpPicPath));
						this.y = this.y + 1;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Adds a blank row after the block; the next writeCaseSummary call adds one more
			// before its own block.
			this.y = this.y + 1;
		}

		/**
		 * Must run last: writing and closing the workbook commits everything added to the sheet.
		 * close runs even when write throws.
		 */
		public void finish() {

			try {
				for (int i = 0; i <= max_x_offset; i++) {

					if (i == 0) {
						sheet.setColumnView(i, 20);
					} else {

						sheet.setColumnView(i, 17);
					}
				}

				try {
					workbook.write();
				} finally {
					workbook.close();
				}
				Report.this.workBookFile.setReadable(true, false);
				Intent intent = new Intent(AutoTestingMain.ACTION_REPORT_FINISH);
				// The report folder path goes into the broadcast only outside AUTOACTION mode.
				if (Report.this.mAction == null
						|| !Report.this.mAction.equals(AutoTestingMain.AUTOACTION)) {
					intent.putExtra("report_path", AutoTestingMain.rootPath
							+ "/.report");
				}
				AutoTestingMain.staticContext.sendBroadcast(intent);
				// A media scan is requested only when the workbook path contains mediaPath.
				if (Report.this.workBookFile.toString().contains(
						AutoTestingMain.mediaPath)) {
					Log.e(AutoTestingMain.TAG, "scan report : "
							+ Report.this.workBookFile.toString());
					Utility.fileScan(Report.this.workBookFile.toString(),
							AutoTestingMain.staticContext);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public String getDate(Date date) {
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			return df.format(date);

		}

		/**
		 * Used for sheet names, which this pattern keeps free of slashes, spaces and colons.
		 */
		public String getDate1(Date date) {
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			return df.format(date);
		}
	}

	/**
	 * Writes a <TestMissionInfo> header with the mission name, then a <TableDefinition> header and
	 * a <Result> section. The result section has one line per record of every counter: "pass" or
	 * "fail", the item name and the spent time, plus the memory-leak status in that mode. A record
	 * that never started gets "n/a" in each of those fields.
	 */
	private void toLog(String logPathName) {
		PrintWriter pw = null;
		try {
			// The path must contain a "/". Without one, substring throws, and the general catch
			// logs the failure.
			String folderPath = logPathName.substring(0, logPathName.lastIndexOf("/"));
			Log.i(AutoTestingMain.TAG, "log report path = "+folderPath);
			File folder = new File(logPathName.substring(0, logPathName.lastIndexOf("/")));
			
			if(folder.isDirectory()){
				Log.i(AutoTestingMain.TAG, "log report folder exist");
			}else{
				Log.i(AutoTestingMain.TAG, "log report makedirs()"+folder.mkdirs());
			}
			
			File f = new File(logPathName);
			pw = new PrintWriter(f);
			boolean isMLModeEnabled = AutoTestingMain.prefs
					.getBoolean("memory_leak_mode_key", false);
			pw.print("<TestMissionInfo>\n");
			pw.print(reportMap.get(MISSION_NAME) + "\n");
			pw.print("<TableDefinition>\n");
			pw.print("testresult%String\n");
			pw.print("testcase%String\n");
			pw.print("testduration%String\n");
			if (isMLModeEnabled) {
				pw.print("memchecker%String\n");
			}
			pw.print("<Result>\n");
			for (Counter counter : mCounterList) {
				for (ListItemExecutiveRecord record : counter.getList()) {
					if (record.getStartTime() != null) {
						// Only error code 0 counts as a pass.
						pw.print(((record.getError()==0)?"pass":"fail")+ " ");
						pw.print(record.getItemName() + " ");

						pw.print(getSpendTime(record.getSpendTime(
								record.getStartTime(), record.getEndTime()))
								+ " ");

						if (isMLModeEnabled) {
							pw.print(record.getMLStatus() + " ");
						}
						
						pw.print("\n");
					} else {
						pw.print("n/a ");
						pw.print(record.getItemName() + " ");
						pw.print("n/a ");
						if (isMLModeEnabled) {
							pw.print("n/a ");
						}
						pw.print("\n");
					}
				}
			}
			
			pw.close();
			Log.i(AutoTestingMain.TAG, "gen log report successfully");			
			// Folder permissions are updated and the log is scanned only when the folder starts
			// with mediaPath.
			if(folderPath.startsWith(AutoTestingMain.mediaPath)){
				Utility.updateFolderPermission(folderPath);
				Utility.fileScan(logPathName,AutoTestingMain.staticContext);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Log.e(AutoTestingMain.TAG, "FileNotFoundException can't gen log report");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(AutoTestingMain.TAG, "Exception can't gen log report");
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * Runs on the thread started by genReport. Nothing is written when mCounterList is null;
	 * otherwise the first counter's first record supplies the start time.
	 */
	private void toExcel() {

		ListItemExecutiveRecord firstRecord;
		ListItemExecutiveRecord lastRecord = null;
		if (this.mCounterList != null) {
			firstRecord = this.mCounterList.get(0).getExecutiveRecord(0);
		} else {
			firstRecord = null;
		}

		if (firstRecord != null) {
			if (this.report_type == Report.FINISHED) {
				lastRecord = this.mCounterList.get(this.mCounterList.size() - 1)
						.getLastExecutiveRecord();
			} else if (this.report_type == Report.FORCE_STOP) {
				lastRecord = this.lastListItemExecutiveRecord;
			} else if (this.report_type == Report.REBOOT) {
				lastRecord = this.lastListItemExecutiveRecord;
			}

			if (mAction != null && mAction.equals(AutoTestingMain.AUTOACTION)) {

				// The file is named after the IMEI, or "report" when the IMEI is empty, so later
				// reports from the same device add sheets to one workbook.
				this.workBookFile = new File(mAutoActionPath + "/.report/"
						+ (reportMap.get(IMEI).equals("") ? "report" : reportMap.get(IMEI)) + ".xls");
			} else {
				this.workBookFile = new File(AutoTestingMain.rootPath
						+ "/.report/" +  (reportMap.get(IMEI).equals("") ? "report" : reportMap.get(IMEI)) + ".xls");
			}
			ExcelObj excelObj = new ExcelObj(firstRecord.getStartTime(),
					lastRecord.getEndTime(), recordList, mCounterList,
					this.workBookFile);

			// Must be called in this order, because each step continues from the row where the
			// previous one stopped.
			excelObj.writeTitle();
			excelObj.writeSummary();
			excelObj.finish();
		}

	}

	/**
	 * Treats the Date's milliseconds as a length of time. For 3725000 ms: sec = 3725, h = 1, the
	 * remainder is 125, m = 2 and s = 5, giving "01:02:05". Hours do not wrap at 24, and 100 hours
	 * or more prints three digits.
	 */
	public static String getSpendTime(Date spend) {
		long sec = spend.getTime() / 1000;
		String hh, mm, ss;
		int h, m, s;
		h = (int) sec / 3600;
		sec = sec % 3600;
		m = (int) sec / 60;
		s = (int) sec % 60;
		hh = (h >= 10) ? ("" + h) : ("0" + h);
		mm = (m >= 10) ? ("" + m) : ("0" + m);
		ss = (s >= 10) ? ("" + s) : ("0" + s);
		return "" + hh + ":" + mm + ":" + ss;
	}
}
