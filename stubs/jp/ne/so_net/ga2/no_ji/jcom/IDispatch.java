/*
 * Stand-in for the JCom bridge's IDispatch, as a plain Microsoft Project (which can't run here)
 * behind new IDispatch(manager, "MSProject.Application"). It answers the names MsProjectMonitor
 * uses. A project file is plain text, one task name a line.
 */
package jp.ne.so_net.ga2.no_ji.jcom;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class IDispatch {
	private static final int APPLICATION = 0, PROJECTS = 1, PROJECT = 2, TASKS = 3, TASK = 4;

	private int kind;
	private IDispatch application;
	private IDispatch activeProject;
	private String path;
	private List tasks;
	private String name;

	public IDispatch(ReleaseManager manager, String progId) {
		if (!"MSProject.Application".equals(progId)) {
			throw new JComException("Unknown program " + progId);
		}
		this.kind = APPLICATION;
		this.application = this;
	}

	private IDispatch(int kind, IDispatch application) {
		this.kind = kind;
		this.application = application;
	}

	/**
	 * The value is ignored, and only Visible on the application is accepted. The JCom
	 * IDispatch.put sets any property on the COM object.
	 */
	public void put(String property, Object value) {
		if (kind != APPLICATION || !"Visible".equals(property)) {
			throw new JComException("Unknown property " + property);
		}
	}

	public Object get(String property) {
		if (kind == APPLICATION && "Projects".equals(property)) {
			return new IDispatch(PROJECTS, this);
		} else if (kind == APPLICATION && "ActiveProject".equals(property)) {
			return activeProject;
		} else if (kind == PROJECT && "Tasks".equals(property)) {
			IDispatch taskList = new IDispatch(TASKS, application);
			taskList.tasks = tasks;
			return taskList;
		} else if (kind == TASKS && "Count".equals(property)) {
			return new Integer(tasks.size());
		} else if (kind == TASK && "Name".equals(property)) {
			return name;
		}
		throw new JComException("Unknown property " + property);
	}

	public Object method(String methodName, Object[] args) {
		if (kind == APPLICATION && "FileOpen".equals(methodName)) {
			IDispatch project = new IDispatch(PROJECT, this);
			project.path = new File(String.valueOf(args[0])).getAbsolutePath().replace('\\', '/');
			project.tasks = readTasks(project.path);
			activeProject = project;
			return null;
		} else if (kind == APPLICATION && "Quit".equals(methodName)) {
			activeProject = null;
			return null;
		} else if (kind == PROJECT && "FileSave".equals(methodName)) {
			writeTasks(path);
			return null;
		} else if (kind == PROJECT && "FileSaveAs".equals(methodName)) {
			writeTasks(String.valueOf(args[0]));
			return null;
		} else if (kind == PROJECT && "Close".equals(methodName)) {
			if (application.activeProject == this) {
				application.activeProject = null;
			}
			return null;
		} else if (kind == TASKS && "Item".equals(methodName)) {
			IDispatch task = new IDispatch(TASK, application);
			task.name = (String) tasks.get(((Integer) args[0]).intValue() - 1);
			return task;
		}
		throw new JComException("Unknown method " + methodName);
	}

	/**
	 * Empty in this stub, whereas the JCom release frees the COM reference.
	 */
	public void release() {
	}

	private static List readTasks(String file) {
		List lines = new ArrayList();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() != 0) {
					lines.add(line.trim());
				}
			}
			return lines;
		} catch (IOException e) {
			throw new JComException("Unable to open " + file + ": " + e.getMessage());
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
	}

	private void writeTasks(String file) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(file));
			for (int i = 0; i < tasks.size(); i++) {
				out.println(tasks.get(i));
			}
		} catch (IOException e) {
			throw new JComException("Unable to save " + file + ": " + e.getMessage());
		} finally {
			if (out != null) out.close();
		}
	}
}
