/*
 * Single-file predicate implemented by every search criterion that SearchBuilder produces.
 */
package by4a.lsecstor.search;

import java.io.File;

public interface Filter {
	
	boolean matches(File f);	
	
}
