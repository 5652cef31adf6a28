/*
 * Matches files whose lowercased name contains the query. The query itself is not lowercased, so
 * it must be given in lower case to match.
 */
package by4a.lsecstor.search;

import java.io.File;

public class TextFilter implements Filter {

	private String query;
	
	public TextFilter(String query) {
		this.query = query;
	}
	
	@Override
	public boolean matches(File f) {
		return f.getName().toLowerCase().contains(query);
	}

}
