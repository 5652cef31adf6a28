/*
 * Matches files whose length lies within both bounds, inclusive; when the lower bound exceeds the
 * upper, nothing matches.
 */
package by4a.lsecstor.search;

import java.io.File;

public class SizeRangeFilter implements Filter {

	private long lbound;
	private long ubound;
	
	public SizeRangeFilter(long lbound, long ubound) {
		this.lbound = lbound;
		this.ubound = ubound;
	}
	
	@Override
	public boolean matches(File f) {
		long disk_size = f.length();
		
		return (disk_size >= lbound && disk_size <= ubound);
	}

}
