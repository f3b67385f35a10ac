/*
 * Stand-in for the JCom bridge's ExcelApplication: a plain Excel (which can't run here) that
 * hands the work to Apache POI HSSF. Visible(), Quit() and release() have nothing to do.
 */
package jp.ne.so_net.ga2.no_ji.jcom.excel8;

import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;

public class ExcelApplication {
	private ExcelWorkbooks workbooks = new ExcelWorkbooks();

	public ExcelApplication(ReleaseManager manager) {
	}

	public void Visible(boolean visible) {
	}

	public ExcelWorkbooks Workbooks() {
		return workbooks;
	}

	public void Quit() {
	}

	public void release() {
	}
}
