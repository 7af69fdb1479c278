package com.belteza.arena4d;

import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.ui.helpers.LogHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of recently opened projects.
 */
public class ProjectTracker {

	// Set when the last read of the recent list failed, so that its partial list is not written back over the file.
	private boolean readFailed;

	/*
	 * Constructor
	 */
	public ProjectTracker() {
		
		//Tracks changes to the project which happen on open and start up, so track those changes and add the recently opened item if needed.
		DBManager.addDatabaseListener(new PropertyChangeListener() {
			
			// Reacts only to the "Database" property; other database events are ignored.
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				
				//A new database is loaded
				if (evt.getPropertyName().compareTo("Database") == 0) {
					
					//add to recent list
					addToRecentlyOpenedList(DBManager.getCurrentProject());
				}
			}
		});
	}
	
	/*
	 * Get the recent projects file
	 */
	private static File getRecentFile() {
		// Stored beside the project databases, so each database location keeps its own recent
		// list.
		return new File(new File(DBManager.getLocation()).getAbsolutePath() + "/+recentprj.lst");
	}
	
	/**
	 * Delete the recent projects file.
	 */
	public void deleteRecentFileList() {
		// The result of delete is ignored; a missing file just gives an empty list next time.
		getRecentFile().delete();
	}
	
	/*
	 * Read the recent projects file, keeping only the entries whose project is still available.
	 */
	public List<String> getRecentFileList() {
		
		//File with recently opened projects
		File recentList = getRecentFile();
		
		//list of files to return
		List<String> files = new ArrayList<>();
		readFailed = false;
		
		// Any read error is logged and the entries read so far are returned rather than
		// propagated.
		try {
			
			// A missing file gives an empty list, not an error.
			if (recentList.exists()) {
				
				//Check all entires exist
				for (String s : Files.readAllLines(recentList.toPath())) {
					
					//Add if the project exists still
					for (DBProject p : DBManager.getAvailableProjects()) {
						// Keeps only names that still match an available project; a name matching
						// several projects is added once per match.
						if (p.getName().compareTo(s) == 0) {
							files.add(s);
						}
					}
				}
			}
			
			
		} catch (Exception e) {
			// A failed read is logged and yields the partial list gathered so far.
			LogHelper.logError(getClass(), e.getStackTrace());
			readFailed = true;
		}
		
		// File order is kept, newest first as written by addToRecentlyOpenedList.
		return files;
	}
	
	/**
	 * Add the DB project to the recently opened list of files. New entry inserted at front.
	 * 
	 * @param project
	 */
	private void addToRecentlyOpenedList(DBProject project) {
		
		// Any write error is logged and the previous file contents may be partly lost, since
		// FileWriter truncates on open. A list that could not be read whole is not written.
		try {
			
			// A null current project means nothing was opened, so the file is left untouched.
			if (project != null) {
				
				//File with recently opened projects
				File recentList = getRecentFile();
				
				//List of recent projects		
				List<String> projects = getRecentFileList();
				if (readFailed) {
					return;
				}
				
				//check if project is in and add if needed
				for (String entry : projects) {
					
					//already in the list
					if (entry.compareTo(project.getName()) == 0) {
						// An existing entry is left where it is rather than moved to the front, so
						// reopening does not change the order.
						return;
					}
				}
				
				//Insert project
				projects.add(0, project.getName());
				
				//Create sub list
				if (projects.size() > 10) {
					// Trims once the list exceeds 10, keeping the 10 newest entries.
					projects = projects.subList(0, 10);
				}
				
				//save to file, in UTF-8 as readAllLines reads it; the writer is closed whether or not a write throws
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(recentList, StandardCharsets.UTF_8))) {
					
					//write entries
					for (String recent : projects) {
						// Uses CRLF line endings; readAllLines accepts them on read.
						bw.write(recent + "\r\n");
					}
					
					bw.flush();
				}
				
			}
			
		} catch (Exception e) {
			LogHelper.logError(getClass(), e.getStackTrace());
		}
	}
}
