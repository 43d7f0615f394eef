package util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated records from a character stream; a record whose quoted field spans several
 * physical lines is returned as one array.
 */
public class CSVFileReader implements Closeable {

	private BufferedReader reader;
	private CSVFileParser parser;

	public CSVFileReader(Reader reader) {
		this.reader = new BufferedReader(reader);
		parser = new CSVFileParser();
	}

	/**
	 * Returns the next record, or null at end of input; a blank line yields one empty-string
	 * field, never an empty array.
	 */
	public String[] readNext() throws IOException {

		String[] result = null;
		// Keeps reading while the parser holds an open quoted field, so a newline inside quotes
		// joins the following line.
		do {
			String nextLine = reader.readLine();
			if (nextLine == null) {
				// At end of input an unterminated quoted field is dropped; only tokens already
				// gathered are returned.
				return result;
			}

			String[] r = parser.parseLine(nextLine);
			if (r.length > 0) {
				if (result == null) {
					result = r;
				}
				else {
					// The pending fragment is not counted here, so the first token of the
					// continuation line carries it and the arrays simply concatenate.
					String[] t = new String[result.length+r.length];
					System.arraycopy(result, 0, t, 0, result.length);
					System.arraycopy(r, 0, t, result.length, r.length);
					result = t;
				}
			}
		} while (parser.isPending());

		return result;
	}


	@Override
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Separator, quote and escape are fixed to comma, double quote and backslash; the parser keeps
	 * state between lines and is not reusable across readers without draining it.
	 */
	class CSVFileParser {

		private final char separator;
		private final char quotechar;
		private final char escape;
		/**
		 * Holds the unfinished quoted text, ending in a newline, until the next line closes it.
		 */
		private String pending;
		private boolean inField = false;

		public final static int INITIAL_READ_SIZE = 128;


		public CSVFileParser() {
			this.separator = ',';
			this.quotechar = '"';
			this.escape = '\\';
		}

		public boolean isPending() {
			return pending != null;
		}

		private String[] parseLine(String nextLine) throws IOException {

			List<String> tokensOnThisLine = new ArrayList<>();
			StringBuilder sb = new StringBuilder(INITIAL_READ_SIZE);
			boolean inQuotes = false;
			// A continuation line starts inside the quoted field carried over from the previous
			// line.
			if (pending != null) {
				sb.append(pending);
				pending = null;
				inQuotes = true;
			} // end if
			for (int i = 0; i < nextLine.length(); i++) {

				char c = nextLine.charAt(i);
				// The escape character is dropped when it stands alone; it only protects a
				// following quote or escape character.
				if (c == this.escape) {
					if (isNextCharacterEscapable(nextLine, inQuotes
							|| inField, i)) {
						sb.append(nextLine.charAt(i + 1));
						i++;
					} // end if

				} else if (c == quotechar) {

					// A doubled quote inside a field yields one literal quote, for example "a""b"
					// gives a"b.
					if (isNextCharacterEscapedQuote(nextLine,
							inQuotes || inField, i)) {
						sb.append(nextLine.charAt(i + 1));
						i++;
					} else {
						inQuotes = !inQuotes;

						// A quote in the middle of a field, not adjacent to a separator, is kept
						// as text unless only whitespace precedes it, in which case that
						// whitespace is discarded.
						if (i > 2 // not on the begining of the line
								&& nextLine.charAt(i - 1) != this.separator // not right after a separator
							&& nextLine.length() > (i + 1) && nextLine.charAt(i + 1) != this.separator) {

							if (sb.length() > 0 && isAllWhiteSpace(sb)) {
								sb = new StringBuilder(INITIAL_READ_SIZE); // discard
							} else {
								sb.append(c);
							}
						}
					}

					// Toggled on every quote, including escaped pairs, so it can differ from
					// inQuotes.
					inField = !inField;
				} else if (c == separator && !(inQuotes)) {
					tokensOnThisLine.add(sb.toString());
					sb = new StringBuilder(INITIAL_READ_SIZE); // start work on
																// next token
					inField = false;
				} else {
					sb.append(c);
					inField = true;
				}
			} // end for

			// line is done - check status
			if ((inQuotes)) {

				// The line break consumed by readLine is restored so the field keeps its embedded
				// newline.
				sb.append("\n");
				pending = sb.toString();
				sb = null; // this partial line should be pending
			} // end if

			// end of the line, so flush out the buffer
			if (sb != null) {
				tokensOnThisLine.add(sb.toString());
			} // end if

			return tokensOnThisLine.toArray(new String[tokensOnThisLine
					.size()]);

		} // end def

		/**
		 * Determine if needs to be determined if a character that is potentially
		 * escaped should be escaped.
		 *
		 * @param nextLine
		 *            - the current line being processed
		 * @param inQuotes
		 *            - is the current character in the middle of a quoted
		 *            substring?
		 * @param i
		 *            - the current index in the line where the current
		 *            potentially escaped character lies
		 * @return true, if the potentially escaped character should be escaped,
		 *         false otherwise
		 */
		private boolean isNextCharacterEscapedQuote(String nextLine,
				boolean inQuotes, int i) {
			return inQuotes // we are in quotes, therefore there can be escaped
							// quotes in here.
					&& nextLine.length() > (i + 1) // there is indeed another
													// character to check.
					&& nextLine.charAt(i + 1) == quotechar;
		}

		/**
		 * Determine if the escape character (if any) that we found in the nth position in
		 * the String is in the middle of quotes and is followed by a quote or an escape character.
		 * @param nextLine the current line we are processing
		 * @param inQuotes does this character exist in a quoted region
		 * @param i the position in nextLine to check
		 * @return true if the character at this position should be escaped
		 */
		protected boolean isNextCharacterEscapable(String nextLine, boolean inQuotes, int i) {
			return inQuotes // we are in quotes, therefore there can be escaped quotes in here.
					&& nextLine.length() > (i + 1) // there is indeed another character to check.
					&& (nextLine.charAt(i + 1) == quotechar || nextLine.charAt(i + 1) == this.escape);
		}

		/**
		 * checks for white space in stringbuilder
		 *
		 *
		 * @param sb - stringbuilder
		 * @return true if is all white space
		 */
		protected boolean isAllWhiteSpace(CharSequence sb) {
			for (int i = 0; i < sb.length(); i++) {
				Character c = sb.charAt(i);

				if (!Character.isWhitespace(c)) {

					return false;
				}
			}

			return true;
		}

	}
}
