/*
 * Orders FileInfo entries by the last-modified time of the file each name denotes inside
 * parentDir, ascending when type is 0 and descending for any other value.
 */
package argo.node.agent.server.handler.sorter;

import argo.node.agent.server.common.vo.FileInfo;

import java.io.File;
import java.util.Comparator;

public class DateComparator implements Comparator<FileInfo> {

	public String parentDir;
	public int type;
	
	public DateComparator(String parentDir, int type) {
		this.parentDir = parentDir;
		this.type = type;
	}

	@Override
	public int compare(FileInfo info1, FileInfo info2) {
		// Times are read from the filesystem on every comparison; a missing file reports 0, so it
		// sorts first in ascending order.
		File f0 = new File(parentDir, info1.getName());
		File f1 = new File(parentDir, info2.getName());
		
		if(type == 0) {	// asc
			return Long.compare(f0.lastModified(), f1.lastModified());
		} else {		// desc
			return Long.compare(f1.lastModified(), f0.lastModified());
		}
	}
	
}
