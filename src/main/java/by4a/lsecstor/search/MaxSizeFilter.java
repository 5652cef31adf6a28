/*
 * Matches files strictly shorter than the limit in bytes; with a limit of 1024, a file of exactly
 * 1024 bytes is rejected.
 */
package by4a.lsecstor.search;

import java.io.File;

public class MaxSizeFilter implements Filter {

	private long size;
	
	public MaxSizeFilter(long size) {
		this.size = size;
	}
	
	@Override
	public boolean matches(File f) {
		return f.length() < size;
	}

}
