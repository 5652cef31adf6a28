/*
 * Matches files strictly longer than the limit in bytes; with a limit of 20000, a file of exactly
 * 20000 bytes is rejected.
 */
package by4a.lsecstor.search;

import java.io.File;

public class MinSizeFilter implements Filter {

	private long size;
	
	public MinSizeFilter(long size) {
		this.size = size;
	}
	
	@Override
	public boolean matches(File f) {
		return f.length() > size;
	}

}
