/*
 * Matches files whose lowercased name ends with a dot and the given extension.
 */
package by4a.lsecstor.search;

import java.io.File;

public class ExtensionFilter implements Filter {

	private String ext;
	
	public ExtensionFilter(String extension) {
		// The leading dot keeps "txt" from matching "atxt". Only the name is lowercased, so the
		// extension must be passed in lower case.
		ext = "." + extension;
	}
	
	@Override
	public boolean matches(File f) {
		return f.getName().toLowerCase().endsWith(ext);
	}

}
