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
    
    // worksheets to get - keys are the request keys, values are HashMaps whose keys are
    // fileName__tabName__(V|H)len__tableName and whose values are comma separated column specs
    private Hashtable pendingWorksheets;
    
    // responses to worksheet requests - keys are the request keys, value is the response xml string
    private Hashtable responses;
    
    // MSProject commands (eg, SAVE or CLOSE) - key is fileName, value is command
    private Hashtable pendingCommands;
    
	private MSProjectServlet servlet;
    private volatile boolean stopRequested;
	private String currentTarget;
	private int failureCount;

    public MsProjectMonitor(MSProjectServlet servlet) {
    	this.servlet = servlet;
    	this.stopRequested = false;
        this.pendingTasks = new Hashtable();
        this.pendingLoads = new Hashtable();
        this.pendingWorksheets = new Hashtable();
        this.responses = new Hashtable();
        this.pendingCommands = new Hashtable();
        currentTarget = null;
        failureCount = 0;
    }
     
    public final void run() {
        while (!stopRequested) {
            try {
                sleep(60000);
            } catch (InterruptedException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        
            // first check to see if any MSProject files are ready to be flushed from memory
            if (pendingTasks.size() == 0 &&
                pendingLoads.size() == 0 && 
            	pendingWorksheets.size() == 0 &&
            	pendingCommands.size() == 0) {

            	// a stop closes every project
            	boolean forceClose = stopRequested;
            	long now = System.currentTimeMillis();
				Set projectFiles = ((HashMap) MSProjectServlet.getRowCache().clone()).keySet();
				Iterator iter = projectFiles.iterator();
				while (iter.hasNext()) {
					String projectFile = (String) iter.next();
					// one project failing to save or close leaves the others to go on
					try {
						Long date = (Long) MSProjectServlet.getTableCache().get(projectFile);
						boolean isOld = false;
						if (MSProjectServlet.retryLimit >= 0) {
							isOld = now - date.longValue() > MSProjectServlet.retryLimit * 60 * 1000;
						}
						
						if (forceClose || isOld) {
							IDispatch docDispatch = (IDispatch) MSProjectServlet.getRowCache().get(projectFile);
							if (MSProjectServlet.getResponseMap().containsKey(projectFile)) {
                        		String saveAs = (String) MSProjectServlet.getResponseMap().get(projectFile);
                        		if (saveAs.length() == 0) {
                        			System.out.println("==== Saving " + projectFile);
									docDispatch.method("FileSave", null);
                        		} else {
                        			System.out.println("==== Saving " + projectFile +" As " + saveAs);
                        			Object[] wsParams1 = {saveAs};
									docDispatch.method("FileSaveAs", wsParams1);
                        		}
                        	}
                        	System.out.println("==== Closing " + projectFile);
							docDispatch.method("Close", null);
							docDispatch.release();
                            // and remove the reference to it
                            MSProjectServlet.getRowCache().remove(projectFile);
                            MSProjectServlet.getTableCache().remove(projectFile);
                            MSProjectServlet.getResponseMap().remove(projectFile);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                if (MSProjectServlet.getRowCache().size() == 0) {
                	try {
						if (MSProjectServlet.getDocDispatch() != null) {
							System.out.println("==== Closing MSProject ====");
							MSProjectServlet.getDocDispatch().release();
							MSProjectServlet.setDocDispatch(null);
						}
                		MSProjectServlet.setRowCache(new HashMap());
                		MSProjectServlet.setTableCache(new HashMap());
                	
						if (MSProjectServlet.getAppDispatch() != null) {
							System.out.println("==== Stopping MSProject ====");
							MSProjectServlet.getAppDispatch().method("Quit",null);
							MSProjectServlet.getAppDispatch().release();
					    	MSProjectServlet.setAppDispatch(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (MSProjectServlet.getAppDispatch() == null) {
						}
					}
                }
            }

            if (pendingTasks.size() != 0) {
            	scanTasks();
            }

        	if (pendingWorksheets.size() != 0) {
        		buildWorksheetResponses();
        	}

        	if (pendingCommands.size() != 0) {
        		processCommands();
        	}
        }
    }
    
    private void scanTasks() {
		Hashtable currentTasks = takePendingTasks(true);
    	IDispatch wsDispatch = null;
    	IDispatch rangeDispatch = null;
        try {
            Iterator taskMapIter = currentTasks.keySet().iterator();
            while (taskMapIter.hasNext()) {
                String taskLabel = (String) taskMapIter.next();
                String[] taskLabels = taskLabel.split("__");
                currentTasks.get(taskLabel);
                String fileName = taskLabels[0];
                String tabName = taskLabels[1];
                if (fileName.equals(currentTarget) && rangeDispatch != null) {
                	// do nothing
                } else {
    				if (MSProjectServlet.isDebugAll(servlet)) {
    					System.out.println("==== Getting project " + fileName + ":" + tabName);
    				}
    				if ( wsDispatch != null) wsDispatch.release();
                	if (rangeDispatch != null) rangeDispatch.release();
                	// released handles are dropped, so that none is released twice
                	wsDispatch = null;
                	rangeDispatch = null;
                	rangeDispatch = openProjectTasks(fileName);
        			Integer tasks_dispatch = (Integer) rangeDispatch.get("Count");
    				System.out.println(rangeDispatch);
    				System.out.println("task_count=" + tasks_dispatch);
                	for (int ii=0; ii<tasks_dispatch.intValue(); ii++) {
            			Object[] wsParams1 = {new Integer(ii+1)};
            			// each task's handle is released before the next one is taken
            			if (wsDispatch != null) wsDispatch.release();
            			wsDispatch = null;
    					wsDispatch = (IDispatch) rangeDispatch.method("Item",wsParams1);
    					String name = (String) wsDispatch.get("Name");
                		System.out.println("Task=" + name);
                	}
                	currentTarget = fileName;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (wsDispatch != null) wsDispatch.release();
            if (rangeDispatch != null) rangeDispatch.release();
        }
    	
	}
    
    private void buildWorksheetResponses() {
    	Hashtable currentTasks = takePendingTables(true);
        Iterator taskMapIter = currentTasks.keySet().iterator();
        while (taskMapIter.hasNext()) {
            String taskLabel = (String) taskMapIter.next();
            HashMap tasks = (HashMap) currentTasks.get(taskLabel);
            StringBuffer response = new StringBuffer("<data>\n");
            Iterator taskIter = tasks.keySet().iterator();
            IDispatch rangeDispatch = null;
            try {
                int lastCol = 0;
                int lastRow = 0;
                while (taskIter.hasNext()) {
                    String taskCell = (String) taskIter.next();
                    String taskValue = (String) tasks.get(taskCell);
                    String[] taskCells = taskCell.split("__");
                    String[] taskValues = taskValue.split(",");
                    String fileName = taskCells[0];
                    String tabName = taskCells[1];
                    boolean isVertical = taskCells[2].startsWith("V"); /*V=Vertical*/
                    int len = MSProjectServlet.parseNumber(taskCells[2].substring(1).trim());
                    String dbTableName = taskCells[3];
                    if (MSProjectServlet.isDebugAll(servlet))
    					System.out.println("Table=" + dbTableName + " Vertical=" + isVertical + " len=" + len);
                    String[] headers = new String[taskValues.length];
                    String[] formats = new String[taskValues.length];
                    int[][] colRows = new int[2][taskValues.length];
                    for (int i = 0; i < taskValues.length; i++) {
                    	// if the range was specified use it, otherwise autofill
                        String[] colRow = taskValues[i].split("__");
                        if (colRow.length > 2) {
                        	colRows[1][i] = MSProjectServlet.toColumnNumber(colRow[0]);
                        	colRows[0][i] = MSProjectServlet.parseNumber(colRow[1]);
                        	headers[i] = colRow[2].trim();
                            if (colRow.length > 3) {
        	                    formats[i] = colRow[3].trim();
                            }
                       	} else {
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
                    if (!fileName.equals(currentTarget) || rangeDispatch == null) {
        				if (MSProjectServlet.isDebugAll(servlet)) {
        					System.out.println("==== Getting worksheet " + fileName + ":" + tabName);
        				}
                    	if (rangeDispatch != null) rangeDispatch.release();
                    	rangeDispatch = openProjectTasks(fileName);
                    	currentTarget = fileName;
                    }
                }
                response.append("</data>\n");
            } catch (Exception e) {
            	e.printStackTrace();
            	// a failed request is answered empty, not with a part of its data
            	response.setLength(0);
            } finally {
                if (rangeDispatch != null) rangeDispatch.release();
            }
            if (MSProjectServlet.isDebugAll(servlet))
				System.out.println("Setting response =" + response);
            responses.put(taskLabel, response.toString());
        }
    }

    private void processCommands() {
    	Hashtable currentTasks = takePendingCommands(true);
        Iterator taskMapIter = currentTasks.keySet().iterator();
        while (taskMapIter.hasNext()) {
            String fileName = (String) taskMapIter.next();
            String command = (String) currentTasks.get(fileName);
            // one command failing leaves the others of the batch to run
            try {
                String[] params = command.split(",");
                if (params[0].trim().equalsIgnoreCase("SAVE")) {
                    String saveAs = "";
                    if (params.length > 1 && !params[1].equalsIgnoreCase("CLOSE")) {
                    	saveAs = params[1];
                    }
            		File realFile = null;
                	if (fileName.indexOf("/") == -1 && fileName.indexOf("\\") == -1) {
                    	realFile = new File(MSProjectServlet.getParentPath() + fileName);
                	} else {
                    	realFile = new File(fileName);
                	}
        			fileName = realFile.getAbsolutePath().replace('\\','/');
	                try {
	                	IDispatch docDispatch = (IDispatch) MSProjectServlet.getRowCache().get(fileName);
	                	if (docDispatch != null) {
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
								docDispatch.method("FileSave", null);
	                		} else {
	                			System.out.println("==== Saving " + fileName +" As " + saveAs);
	                			Object[] wsParams1 = {saveAs};
	            				docDispatch.method("FileSaveAs", wsParams1);
	                		}
	                	}
	                    MSProjectServlet.getTableCache().put(fileName,new Long(System.currentTimeMillis()));
	                } catch (JComException e) {
	                	e.printStackTrace();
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
                    MSProjectServlet.getResponseMap().put(fileName,saveAs);
                } else if (params[0].trim().equalsIgnoreCase("CLOSE")) {
                	closeProject(fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private IDispatch openProjectTasks(String projectName) throws ServletException {
    	IDispatch wsDispatch = null, rangeDispatch = null;
    	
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
    		if (MSProjectServlet.getDocDispatch() == null) {
	            MSProjectServlet.setDocDispatch((IDispatch) MSProjectServlet.getAppDispatch().get("Projects"));
    		}

			if (MSProjectServlet.isDebugAll(servlet)) {
				System.out.println("==== Getting project " + projectName);
			}
			
    		wsDispatch = (IDispatch) MSProjectServlet.getRowCache().get(projectName);
    		if (wsDispatch == null) {
				Object[] wsParams1 = {projectName};
				System.out.println("==== Opening " + projectName);
				MSProjectServlet.getAppDispatch().method("FileOpen",wsParams1);
				wsDispatch = (IDispatch) MSProjectServlet.getAppDispatch().get("ActiveProject");
    			MSProjectServlet.getRowCache().put(projectName,wsDispatch);
    			failureCount = 0;
	        } 
			MSProjectServlet.getTableCache().put(projectName,new Long(System.currentTimeMillis()));
			
			rangeDispatch = (IDispatch) wsDispatch.get("Tasks");
        } catch (JComException e) {
        	failureCount++;
        	e.printStackTrace();
        	throw new ServletException(e.getMessage());
        }
        return rangeDispatch;
    }
    
    private static void closeProject(String projectName) throws ServletException {
    	
        IDispatch wsDispatch = null;
		File parentFile = null;
    	
    	if ((projectName.indexOf("/") != -1) || (projectName.indexOf("\\") != -1)) {
        	parentFile = new File(projectName);
    	} else {
        	parentFile = new File(MSProjectServlet.getParentPath() + projectName);
    	}

        projectName = parentFile.getAbsolutePath().replace('\\','/');

        try { 
	    	wsDispatch = (IDispatch) MSProjectServlet.getRowCache().get(projectName);
			if (wsDispatch != null) {
				Object[] wsParams1 = {Boolean.FALSE};
				wsDispatch.method("Close",wsParams1);
				wsDispatch.release();
	            // and remove the reference to it
	            MSProjectServlet.getRowCache().remove(projectName);
	            MSProjectServlet.getTableCache().remove(projectName);
			}
        } catch (JComException e) {
        	e.printStackTrace();
        	throw new ServletException(e.getMessage());
        }
    }

    public final void setStopRequested(boolean stopRequested) {
    	this.stopRequested = stopRequested;
    }

    public final synchronized Hashtable takePendingTasks(boolean reset) {
    	Hashtable list = pendingTasks;
    	if (reset) {
    		list = (Hashtable) pendingTasks.clone();
    		pendingTasks = new Hashtable();
    	}
        return list;
    }
 
    public final Hashtable getResponses() {
        return responses;
    }

    public final synchronized Hashtable takePendingLoads(boolean reset) {
    	Hashtable list = pendingLoads;
        return list;
    }

    public final synchronized Hashtable takePendingTables(boolean reset) {
    	Hashtable list = pendingWorksheets;
    	if (reset) {
    		list = (Hashtable) pendingWorksheets.clone();
    		pendingWorksheets = new Hashtable();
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
