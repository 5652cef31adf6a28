/*
 * Turns a list of query terms into filters, one per term at the same index. A term without a colon
 * becomes a text filter, while "ext:" and "size:" select an extension or size filter. Any other
 * key makes the whole build return null. A bad size term also returns null and sets last_error and
 * last_hint; every call resets both first, so callers should read them right after build.
 */
package by4a.lsecstor.search;

public class SearchBuilder {
	
	private static final Filter[] EMPTY_SEARCH = null;
	/**
	 * Indexed by the unit shift: 0 for no suffix, 1 for K, 2 for M, 3 for G.
	 */
	private static final int[] binary_multipliers = {	1,
														1024,
														1048576,
														1073741824};
	
	private static final int[] decimal_multipliers = {	1,
														1000,
														1000000,
														1000000000};
	public static String last_error;
	public static String last_hint;
	
	private SearchBuilder() {}
	
	public static Filter[] build(String[] query) {
		// An empty query yields an empty array rather than null.
		Filter[] filter = new Filter[query.length];
		last_hint = "Supported search operators\nsize: ext:";
		last_error = null;
		
		for(int i = 0; i < query.length; i++) {
			String sub_query = query[i];
			int offset = sub_query.indexOf(':');
			if(offset == -1)
				filter[i] = new TextFilter(sub_query);
			else {
				String key = sub_query.substring(0, offset);
				String args = sub_query.substring(offset + 1);
				boolean invalid_size = false;
				switch(key) {
				case "ext":
					filter[i] = new ExtensionFilter(args);
					break;
				case "size":
					double size = 0;
					char relation = 0;
					int byte_shift = 0;
					// Runs once; each break leaves it early, with invalid_size marking a parse
					// failure.
					for(;;) {
						if(args.length() < 1) {
							invalid_size = true;
							break;
						}
						
						relation = args.charAt(0);
						// Only a leading > or < is a relation; any other first character stays
						// part of the number. In "size:100", relation is '1' and the default
						// branch is taken.
						int start = (relation == '>' || relation == '<') ? 1 : 0;
						int end = args.length();
						// optional unit suffix, either case
						switch(Character.toLowerCase(args.charAt(end - 1))) {
						case 'k':
							byte_shift = 1;
							end--;
							break;
						case 'm':
							byte_shift = 2;
							end--;
							break;
						case 'g':
							byte_shift = 3;
							end--;
							break;
						}
						
						// parse the actual number
						try {
							// Fractions are allowed and truncated by the later cast. An empty
							// number, as in "size:>" or "size:k", throws and marks the term
							// invalid.
							size = Double.parseDouble(args.substring(start, end));
						}
						catch(Throwable t) {
							t.printStackTrace();
							invalid_size = true;
							break;
						}
						
						// Traced: ">20K" gives MinSizeFilter(20000) from the decimal table, "<1G"
						// gives MaxSizeFilter(1073741824) from the binary one, and "1.5K" gives
						// the range 1500 to 1536.
						switch(relation) {
						case '>':
							filter[i] = new MinSizeFilter((long) (size * decimal_multipliers[byte_shift]));
							break;
						case '<':
							filter[i] = new MaxSizeFilter((long) (size * binary_multipliers[byte_shift]));
							break;
						default:
							filter[i] = new SizeRangeFilter((long) (size * decimal_multipliers[byte_shift]),
															(long) (size * binary_multipliers[byte_shift]));
						}
						break;
					}
					
					if(invalid_size) {
						last_error = "Your size: query could not be understood";
						last_hint = "Good examples:  size:100  size:>20K  size:<1G";
						return EMPTY_SEARCH;
					}
					
					break;
				default:
					return EMPTY_SEARCH;
				}
			}
		}
		
		return filter;
	}

}
