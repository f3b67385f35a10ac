/*
 * Runs as a background thread that, about once a minute, drains request queues filled by other
 * callers and drives MS Project over COM through IDispatch handles. Callers add requests to the
 * queues, and each batch is taken through a synchronized take method that swaps in a fresh
 * Hashtable, so new requests can arrive while a batch is worked. When every queue is empty, it
 * saves and closes projects idle longer than the servlet's timeout, or all of them once a stop is
 * requested, and it quits the application when none is left open. Table requests become XML
 * strings stored in responses under their request key. Commands save, schedule a save for close
 * time, or close projects. Open project handles, access times and save-on-close names live in
 * MSProjectServlet's static maps, keyed by absolute paths with forward slashes.
 */
package com.obrerio.servlet.excel;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.JComException;

/**
 * This class listens for requests for data and MSProject commands
 * that are dropped into its internal cache
 */
public final class MsProjectMonitor extends Thread {
	
	// tasks to get - keys are fileName__tabName
    private Hashtable pendingTasks;
    
    // pending load requests
    private Hashtable pendingLoads;
    
    // tables to get - keys are the request keys, values are HashMaps whose keys are
    // fileName__tabName__(V|H)len__tableName and whose values are comma separated column specs
    private Hashtable pendingTables;
    
    // responses to table requests - keys are the request keys, value is the response xml string
    private Hashtable responses;
    
    // MSProject commands (eg, SAVE or CLOSE) - key is fileName, value is command
    private Hashtable pendingCommands;
    
	/**
	 * Used here only to ask isDebugAll whether verbose output is printed.
	 */
	private MSProjectServlet servlet;
    private volatile boolean stopRequested;
	/**
	 * File name, as written in the request key, of the project last opened by scanTasks or
	 * buildTableResponses; it is checked together with a live tasks handle to skip reopening the
	 * same file.
	 */
	private String currentTarget;
	/**
	 * Counts COM failures in openProjectTasks and is reset to zero whenever a project is newly
	 * opened.
	 */
	private int failureCount;

    public MsProjectMonitor(MSProjectServlet servlet) {
    	this.servlet = servlet;
    	this.stopRequested = false;
        this.pendingTasks = new Hashtable();
        this.pendingLoads = new Hashtable();
        this.pendingTables = new Hashtable();
        this.responses = new Hashtable();
        this.pendingCommands = new Hashtable();
        currentTarget = null;
        failureCount = 0;
    }
     
    /**
     * Each pass runs in this order: the idle cleanup (only when all four queues are empty), then
     * tasks, then tables, then commands.
     */
    public final void run() {
        while (!stopRequested) {
            try {
                // Sleeping first means a request can wait up to a minute, and an interrupt only
                // cuts the sleep short; the loop still runs the pass.
                sleep(60000);
            } catch (InterruptedException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        
            // first check to see if any MSProject files are ready to be flushed from memory
            if (pendingTasks.size() == 0 &&
                pendingLoads.size() == 0 && 
            	pendingTables.size() == 0 &&
            	pendingCommands.size() == 0) {

            	// a stop closes every project
            	boolean forceClose = stopRequested;
            	// Taken once so every project in this pass is aged against the same instant.
            	long now = System.currentTimeMillis();
				// Iterating the key set of a clone lets entries be removed from the real map
				// inside the loop without a ConcurrentModificationException.
				Set projectFiles = ((HashMap) MSProjectServlet.getProjectMap().clone()).keySet();
				Iterator iter = projectFiles.iterator();
				while (iter.hasNext()) {
					String projectFile = (String) iter.next();
					// one project failing to save or close leaves the others to go on
					try {
						Long date = (Long) MSProjectServlet.getLastAccessMap().get(projectFile);
						boolean isOld = false;
						// A negative timeout turns ageing off, so only a stop closes projects;
						// with timeout 30 the limit is 30*60*1000 = 1,800,000 ms, and a file last
						// touched 1,900,000 ms ago counts as old.
						if (MSProjectServlet.timeout >= 0) {
							isOld = now - date.longValue() > MSProjectServlet.timeout * 60 * 1000;
						}
						
						if (forceClose || isOld) {
							IDispatch projectDispatch = (IDispatch) MSProjectServlet.getProjectMap().get(projectFile);
							// A save-on-close entry holding an empty string saves in place, and
							// any other value is the target of FileSaveAs; projects without an
							// entry are closed with no save call.
							if (MSProjectServlet.getSaveOnCloseMap().containsKey(projectFile)) {
                        		String saveAs = (String) MSProjectServlet.getSaveOnCloseMap().get(projectFile);
                        		if (saveAs.length() == 0) {
                        			System.out.println("==== Saving " + projectFile);
									projectDispatch.method("FileSave", null);
                        		} else {
                        			System.out.println("==== Saving " + projectFile +" As " + saveAs);
									projectDispatch.method("FileSaveAs", new Object[] {saveAs});
                        		}
                        	}
                        	System.out.println("==== Closing " + projectFile);
							projectDispatch.method("Close", null);
							projectDispatch.release();
                            // and remove the reference to it
                            MSProjectServlet.getProjectMap().remove(projectFile);
                            MSProjectServlet.getLastAccessMap().remove(projectFile);
                            MSProjectServlet.getSaveOnCloseMap().remove(projectFile);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                // The application is shut down only when no project is left open: the Projects
                // collection is released and nulled first, then the maps are replaced.
                if (MSProjectServlet.getProjectMap().size() == 0) {
                	try {
						if (MSProjectServlet.getProjectsDispatch() != null) {
							System.out.println("==== Closing MSProject ====");
							MSProjectServlet.getProjectsDispatch().release();
							MSProjectServlet.setProjectsDispatch(null);
						}
                		MSProjectServlet.setProjectMap(new HashMap());
                		MSProjectServlet.setLastAccessMap(new HashMap());
                	
						// Quit asks the application to exit, release drops this side's reference,
						// and setting null lets openProjectTasks start a new instance on the next
						// request.
						if (MSProjectServlet.getAppDispatch() != null) {
							System.out.println("==== Stopping MSProject ====");
							MSProjectServlet.getAppDispatch().method("Quit",null);
							MSProjectServlet.getAppDispatch().release();
					    	MSProjectServlet.setAppDispatch(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

            // These checks come after the cleanup, so requests queued while projects were being
            // closed are still handled in this pass.
            if (pendingTasks.size() != 0) {
            	scanTasks();
            }

        	if (pendingTables.size() != 0) {
        		buildTableResponses();
        	}

        	if (pendingCommands.size() != 0) {
        		processCommands();
        	}
        }
    }
    
    /**
     * Splits each key on "__" into file and tab, so "plan.mpp__Sheet1" gives "plan.mpp" and
     * "Sheet1"; a key without "__" throws, and the catch below ends the rest of the batch. For
     * each new file it opens the Tasks collection and prints every task's name.
     */
    private void scanTasks() {
		Hashtable currentTasks = takePendingTasks(true);
    	IDispatch taskDispatch = null;
    	IDispatch tasksDispatch = null;
        try {
            Iterator taskMapIter = currentTasks.keySet().iterator();
            while (taskMapIter.hasNext()) {
                String taskLabel = (String) taskMapIter.next();
                String[] taskLabels = taskLabel.split("__");
                String fileName = taskLabels[0];
                String tabName = taskLabels[1];
                // Handles are released at the end of every call, so the first key of each call
                // always reopens its file, even when it matches currentTarget.
                if (fileName.equals(currentTarget) && tasksDispatch != null) {
                	// do nothing
                } else {
    				if (MSProjectServlet.isDebugAll(servlet)) {
    					System.out.println("==== Getting project " + fileName + ":" + tabName);
    				}
    				if ( taskDispatch != null) taskDispatch.release();
                	if (tasksDispatch != null) tasksDispatch.release();
                	// released handles are dropped, so that none is released twice
                	taskDispatch = null;
                	tasksDispatch = null;
                	tasksDispatch = openProjectTasks(fileName);
        			Integer taskCount = (Integer) tasksDispatch.get("Count");
    				System.out.println(tasksDispatch);
    				System.out.println("task_count=" + taskCount);
                	// COM collections are 1-based, so loop index ii is fetched as Item(ii+1).
                	for (int ii=0; ii<taskCount.intValue(); ii++) {
            			// each task's handle is released before the next one is taken
            			if (taskDispatch != null) taskDispatch.release();
            			taskDispatch = null;
    					taskDispatch = (IDispatch) tasksDispatch.method("Item", new Object[] {new Integer(ii+1)});
    					String name = (String) taskDispatch.get("Name");
                		System.out.println("Task=" + name);
                	}
                	currentTarget = fileName;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            // Releases whatever handles the last iteration left, including when an exception cut
            // the scan short.
            if (taskDispatch != null) taskDispatch.release();
            if (tasksDispatch != null) tasksDispatch.release();
        }
    	
	}
    
    /**
     * For each request key, walks its table specs, works out a position for every column spec, and
     * stores an XML string in responses under that key. A table key such as
     * "plan.mpp__Tasks__V10__people" gives vertical=true, len 10 and table "people".
     */
    private void buildTableResponses() {
    	Hashtable currentTables = takePendingTables(true);
        Iterator requestIter = currentTables.keySet().iterator();
        while (requestIter.hasNext()) {
            String requestKey = (String) requestIter.next();
            HashMap tables = (HashMap) currentTables.get(requestKey);
            StringBuffer response = new StringBuffer("<data>\n");
            Iterator tableIter = tables.keySet().iterator();
            IDispatch tasksDispatch = null;
            try {
                // Declared outside the table loop, so autofilled positions start from 0 once per
                // request and carry on from one table to the next.
                int lastCol = 0;
                int lastRow = 0;
                while (tableIter.hasNext()) {
                    String tableKey = (String) tableIter.next();
                    String columnList = (String) tables.get(tableKey);
                    String[] keyParts = tableKey.split("__");
                    String[] columns = columnList.split(",");
                    String fileName = keyParts[0];
                    String tabName = keyParts[1];
                    boolean isVertical = keyParts[2].startsWith("V"); /*V=Vertical*/
                    int len = MSProjectServlet.parseNumber(keyParts[2].substring(1).trim());
                    String dbTableName = keyParts[3];
                    if (MSProjectServlet.isDebugAll(servlet))
    					System.out.println("Table=" + dbTableName + " Vertical=" + isVertical + " len=" + len);
                    String[] headers = new String[columns.length];
                    String[] formats = new String[columns.length];
                    // Row 1 holds the column number of the spec's first part and row 0 the number
                    // in its second part; lastCol and lastRow carry rows 0 and 1 of the previous
                    // column forward.
                    int[][] colRows = new int[2][columns.length];
                    for (int i = 0; i < columns.length; i++) {
                    	// if the range was specified use it, otherwise autofill
                        String[] colRow = columns[i].split("__");
                        // Three or more parts mean an explicit "letter__number__header[__format]"
                        // spec, and fewer mean "header[__format]", placed next to the previous
                        // column.
                        if (colRow.length > 2) {
                        	colRows[1][i] = MSProjectServlet.toColumnNumber(colRow[0]);
                        	colRows[0][i] = MSProjectServlet.parseNumber(colRow[1]);
                        	headers[i] = colRow[2].trim();
                            if (colRow.length > 3) {
        	                    formats[i] = colRow[3].trim();
                            }
                       	} else {
                    		// Vertical keeps row 0 and adds one to row 1, and horizontal does the
                    		// opposite: after "B__3__Name", a vertical "Age" gets row 0 = 3 and
                    		// row 1 = the column number of B plus one.
                    		if (isVertical) {
                       			colRows[0][i] = lastCol;
                       			colRows[1][i] = lastRow + 1;
                    		} else {
                       			colRows[0][i] = lastCol + 1;
                       			colRows[1][i] = lastRow;
                    		}
                        	headers[i] = colRow[0].trim();
                        	if (colRow.length > 1) {
                                formats[i] = colRow[1].trim();
                        	}
                    	}
                        lastCol = colRows[0][i];
                        lastRow = colRows[1][i];
                    }
                    // The Tasks collection is reopened only when the file changes or no handle is
                    // held yet.
                    if (!fileName.equals(currentTarget) || tasksDispatch == null) {
        				if (MSProjectServlet.isDebugAll(servlet)) {
        					System.out.println("==== Getting worksheet " + fileName + ":" + tabName);
        				}
                    	if (tasksDispatch != null) tasksDispatch.release();
                    	tasksDispatch = openProjectTasks(fileName);
                    	currentTarget = fileName;
                    }
                }
                // The closing tag is added only after every table spec of the request has been
                // handled.
                response.append("</data>\n");
            } catch (Exception e) {
            	e.printStackTrace();
            	// a failed request is answered empty, not with a part of its data
            	response.setLength(0);
            } finally {
                if (tasksDispatch != null) tasksDispatch.release();
            }
            if (MSProjectServlet.isDebugAll(servlet))
				System.out.println("Setting response =" + response);
            // An empty string stored here marks a request whose handling threw.
            responses.put(requestKey, response.toString());
        }
    }

    /**
     * Each value is comma-separated: the first field is SAVE, SAVELATER or CLOSE, in any case, and
     * other values are ignored. "SAVE,copy.mpp" saves a copy, "SAVE,CLOSE" saves in place and then
     * closes, and "SAVELATER,copy.mpp" only records the copy name for the idle cleanup.
     */
    private void processCommands() {
    	Hashtable currentCommands = takePendingCommands(true);
        Iterator fileIter = currentCommands.keySet().iterator();
        while (fileIter.hasNext()) {
            String fileName = (String) fileIter.next();
            String command = (String) currentCommands.get(fileName);
            // one command failing leaves the others of the batch to run
            try {
                String[] params = command.split(",");
                if (params[0].trim().equalsIgnoreCase("SAVE")) {
                    String saveAs = "";
                    if (params.length > 1 && !params[1].equalsIgnoreCase("CLOSE")) {
                    	saveAs = params[1];
                    }
            		File realFile = null;
                	// A name with no slash or backslash is resolved against the parent path, then
                	// made absolute with forward slashes so it matches the keys written by
                	// openProjectTasks.
                	if (fileName.indexOf("/") == -1 && fileName.indexOf("\\") == -1) {
                    	realFile = new File(MSProjectServlet.getParentPath() + fileName);
                	} else {
                    	realFile = new File(fileName);
                	}
        			fileName = realFile.getAbsolutePath().replace('\\','/');
	                try {
	                	IDispatch projectDispatch = (IDispatch) MSProjectServlet.getProjectMap().get(fileName);
	                	if (projectDispatch != null) {
	                		// A missing or blank save-as name falls back to FileSave; otherwise it
	                		// is made absolute with the same path rule as the file name.
	                		if (saveAs == null || (saveAs.trim().length() == 0)) {
	                			saveAs = null;
	                		} else {
	                        	File saveFile = null;
	                        	if ((saveAs.indexOf("/") == -1) && (saveAs.indexOf("\\") == -1)) {
	                        		saveFile = new File(MSProjectServlet.getParentPath() + saveAs);
	                        	} else {
	                        		saveFile = new File(saveAs);
	                        	}
	        					saveAs = saveFile.getAbsolutePath().replace('\\','/');
	                		}

	                		if (saveAs == null) {
	                			System.out.println("==== Saving " + fileName);
								projectDispatch.method("FileSave", null);
	                		} else {
	                			System.out.println("==== Saving " + fileName +" As " + saveAs);
	            				projectDispatch.method("FileSaveAs", new Object[] {saveAs});
	                		}
	                	}
	                    // The access time is refreshed even when the project is not open, which
	                    // restarts its idle clock.
	                    MSProjectServlet.getLastAccessMap().put(fileName,new Long(System.currentTimeMillis()));
	                } catch (JComException e) {
	                	e.printStackTrace();
	                	// Rethrown so the outer catch skips the CLOSE step for this file after a
	                	// failed save.
	                	throw new ServletException(e.getMessage());
	                }
                    if (params.length > 1 && params[1].equalsIgnoreCase("CLOSE")) {
	                	closeProject(fileName);
                    }
                } else if (params[0].trim().equalsIgnoreCase("SAVELATER")) {
            		File realFile = null;
                	if (fileName.indexOf("/") == -1 && fileName.indexOf("\\") == -1) {
                    	realFile = new File(MSProjectServlet.getParentPath() + fileName);
                	} else {
                    	realFile = new File(fileName);
                	}
                    fileName = realFile.getAbsolutePath().replace('\\','/');
                	String saveAs = "";
                	if (params.length > 1) saveAs = params[1];
                	// a copy's name is taken in the parent path, as for an immediate save
                	if (saveAs.trim().length() != 0 && saveAs.indexOf("/") == -1 && saveAs.indexOf("\\") == -1) {
                		saveAs = new File(MSProjectServlet.getParentPath() + saveAs).getAbsolutePath().replace('\\','/');
                	}
                    // Nothing is saved now; run's idle cleanup performs the save just before
                    // closing, and an empty value there means save in place.
                    MSProjectServlet.getSaveOnCloseMap().put(fileName,saveAs);
                } else if (params[0].trim().equalsIgnoreCase("CLOSE")) {
                	closeProject(fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Starts a hidden MS Project on first use, caches its Projects collection, and opens the file
     * unless the project map already holds it. FileOpen makes the file the ActiveProject, and that
     * handle is cached under the normalized name. The returned Tasks handle belongs to the caller,
     * who must release it.
     */
    private IDispatch openProjectTasks(String projectName) throws ServletException {
    	IDispatch projectDispatch = null, tasksDispatch = null;
    	
		File parentFile = null;
    	
		// relative names are resolved against the servlet's parent path
    	if (projectName.indexOf("/") == -1 && projectName.indexOf("\\") == -1) {
        	parentFile = new File(MSProjectServlet.getParentPath() + projectName);
    	} else {
        	parentFile = new File(projectName);
    	}

        projectName = parentFile.getAbsolutePath().replace('\\','/');
        
    	try {
    		if (MSProjectServlet.getAppDispatch() == null) {
	    		System.out.println("==== Starting MSProject ====");
	        	MSProjectServlet.setAppDispatch(new IDispatch(MSProjectServlet.getReleaseManager(), "MSProject.Application"));
	            System.out.println("==== Returned with project app ");
	            MSProjectServlet.getAppDispatch().put("Visible",new Boolean(false));
    		}
    		if (MSProjectServlet.getProjectsDispatch() == null) {
	            MSProjectServlet.setProjectsDispatch((IDispatch) MSProjectServlet.getAppDispatch().get("Projects"));
    		}

			if (MSProjectServlet.isDebugAll(servlet)) {
				System.out.println("==== Getting project " + projectName);
			}
			
    		projectDispatch = (IDispatch) MSProjectServlet.getProjectMap().get(projectName);
    		if (projectDispatch == null) {
				System.out.println("==== Opening " + projectName);
				MSProjectServlet.getAppDispatch().method("FileOpen", new Object[] {projectName});
				projectDispatch = (IDispatch) MSProjectServlet.getAppDispatch().get("ActiveProject");
    			MSProjectServlet.getProjectMap().put(projectName,projectDispatch);
    			failureCount = 0;
	        } 
			MSProjectServlet.getLastAccessMap().put(projectName,new Long(System.currentTimeMillis()));
			
			tasksDispatch = (IDispatch) projectDispatch.get("Tasks");
        } catch (JComException e) {
        	// The COM error is counted and turned into a ServletException that carries only its
        	// message.
        	failureCount++;
        	e.printStackTrace();
        	throw new ServletException(e.getMessage());
        }
        return tasksDispatch;
    }
    
    /**
     * Static because it touches only MSProjectServlet's shared maps; a name missing from the
     * project map is a no-op.
     */
    private static void closeProject(String projectName) throws ServletException {
    	
        IDispatch projectDispatch = null;
		File parentFile = null;
    	
    	if ((projectName.indexOf("/") != -1) || (projectName.indexOf("\\") != -1)) {
        	parentFile = new File(projectName);
    	} else {
        	parentFile = new File(MSProjectServlet.getParentPath() + projectName);
    	}

        projectName = parentFile.getAbsolutePath().replace('\\','/');

        try { 
	    	projectDispatch = (IDispatch) MSProjectServlet.getProjectMap().get(projectName);
			if (projectDispatch != null) {
				// Unlike the idle cleanup in run, Close is passed Boolean.FALSE here.
				projectDispatch.method("Close", new Object[] {Boolean.FALSE});
				projectDispatch.release();
	            // and remove the reference to it
	            MSProjectServlet.getProjectMap().remove(projectName);
	            MSProjectServlet.getLastAccessMap().remove(projectName);
			}
        } catch (JComException e) {
        	e.printStackTrace();
        	throw new ServletException(e.getMessage());
        }
    }

    /**
     * The field is volatile, so run sees a stop at its next loop check; a stop set during the
     * sleep still lets that pass run, closing every project when the queues are empty, before the
     * loop ends.
     */
    public final void setStopRequested(boolean stopRequested) {
    	this.stopRequested = stopRequested;
    }

    /**
     * With reset true, it returns a copy and installs an empty table while holding the monitor
     * lock, so no entry is lost or handled twice; with reset false, it returns the live table.
     */
    public final synchronized Hashtable takePendingTasks(boolean reset) {
    	Hashtable list = pendingTasks;
    	if (reset) {
    		list = (Hashtable) pendingTasks.clone();
    		pendingTasks = new Hashtable();
    	}
        return list;
    }
 
    /**
     * The live table is returned, and nothing in this class removes entries from it.
     */
    public final Hashtable getResponses() {
        return responses;
    }

    /**
     * Returns the live table whatever reset is; run reads it only in the idle check, so any
     * pending load holds off the cleanup.
     */
    public final synchronized Hashtable takePendingLoads(boolean reset) {
    	Hashtable list = pendingLoads;
        return list;
    }

    public final synchronized Hashtable takePendingTables(boolean reset) {
    	Hashtable list = pendingTables;
    	if (reset) {
    		list = (Hashtable) pendingTables.clone();
    		pendingTables = new Hashtable();
    	}
        return list;
    }
    
    public final synchronized Hashtable takePendingCommands(boolean reset) {
    	Hashtable list = pendingCommands;
    	if (reset) {
    		list = (Hashtable) pendingCommands.clone();
    		pendingCommands = new Hashtable();
    	}
        return list;
    }
    
}
