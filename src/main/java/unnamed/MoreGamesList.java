/*
 * Loads up to 30 game names from a locale-specific text resource into the shared moreGameNames
 * array, returning false when the resource is missing or reading fails.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

public final class MoreGamesList {

	public static final String[] moreGameNames = new String[30];

	public final boolean loadNames(String locale) {
		char[] buffer = new char[1024];
		String path = new StringBuffer().append("/moregames/").append(locale).append(".txt").toString();

		try {
			InputStream stream;
			if ((stream = this.getClass().getResourceAsStream(path)) == null) {
				return false;
			} else {
				InputStreamReader reader;
				(reader = new InputStreamReader(stream)).read(buffer, 0, 1024);
				reader.close();
				int start = 0;
				int end = 0;

				for (int line = 0; line < 30; line++) {
					// At most 1024 chars are read in one call; each name runs to the next CR, and
					// the two chars from the CR on are skipped as the line break.
					while (end < buffer.length && buffer[end] != 13) {
						end++;
					}

					moreGameNames[line] = new String(buffer, start, end - start);
					// skip the "\r\n" line break
					end++;
					end++;
					start = end;
				}

				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

}
