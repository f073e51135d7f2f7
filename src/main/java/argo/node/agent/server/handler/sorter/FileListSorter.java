/*
 * Turns bare names from one directory into FileInfo entries tagged "D" or "F" by checking the
 * filesystem. It sorts directories and files separately with an optional comparator and returns
 * the directories followed by the files.
 */
package argo.node.agent.server.handler.sorter;

import argo.agent.common.exception.RuntimeAgentException;
import argo.node.agent.server.common.vo.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListSorter {

	public String parentDir;
	public Comparator<FileInfo> comparator;
	
	public FileListSorter(String parentDir, Comparator<FileInfo> comparator) {
		this.parentDir = parentDir;
		this.comparator = comparator;
	}
	
	public Comparator<FileInfo> getComparator() {
		return comparator;
	}
	
	public void setComparator(Comparator<FileInfo> comparator) {
		this.comparator = comparator;
	}
	
	public String getParentDir() {
		return parentDir;
	}
	
	public void setParentDir(String parentDir) {
		this.parentDir = parentDir;
	}
	
	/**
	 * A null parentDir or array throws RuntimeAgentException, and an empty array returns a new
	 * empty list. A null comparator keeps the input order within each group.
	 */
	public List<FileInfo> sort(String[] fileLists)  {
		if(parentDir == null || fileLists == null) {
			throw new RuntimeAgentException("Can't sort file lists becuase the parendDir or fileLists is null.");
		} 
		if(fileLists.length == 0) {
			return new ArrayList<FileInfo>();
		}
		
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		List<FileInfo> dirInfos = new ArrayList<FileInfo>();
		FileInfo fileInfo = null;
		
		for(String fileNm : fileLists) {
			// A name that does not exist counts as a file, since isDirectory is then false.
			if(new File(parentDir, fileNm).isDirectory()) {
				fileInfo = new FileInfo(fileNm, "D");
				dirInfos.add(fileInfo);
			} else {
				fileInfo = new FileInfo(fileNm, "F");
				fileInfos.add(fileInfo);
			}
		}
		
		// 정렬...
		if(comparator != null) {
			// A DateComparator reads times from its own parentDir, so it gives file times only
			// when it was built with the same directory as this sorter.
			Collections.sort(dirInfos, comparator);
			Collections.sort(fileInfos, comparator);
		}
		
		dirInfos.addAll(fileInfos);
		
		return dirInfos;
	}
	
}
