/*
 * Orders FileInfo entries by name with case-sensitive String.compareTo, ascending when type is 0;
 * any other type negates the result, so "a" against "b" gives -1 ascending and 1 descending.
 */
package argo.node.agent.server.handler.sorter;

import argo.node.agent.server.common.vo.FileInfo;

import java.util.Comparator;

public class NameComparator implements Comparator<FileInfo> {

	public int type;
	
	public NameComparator(int type) {
		this.type = type;
	}

	@Override
	public int compare(FileInfo info1, FileInfo info2) {
		if(type == 0) {	// asc
			return info1.getName().compareTo(info2.getName());			
		} else {		// desc
			return info1.getName().compareTo(info2.getName()) * -1;
		}
	}
	
}
