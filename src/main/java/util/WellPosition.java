/*
 * Orders well labels. When both are all digits they compare as numbers. When both are one letter
 * followed by digits they compare by letter, ignoring case, then by number. Any other pair falls
 * back to plain String.compareTo.
 */
package util;

public class WellPosition implements Comparable {
	public String position;

	public WellPosition(final String position) {
		this.position = position;
	}

	@Override
	public int compareTo(Object o) {
		// A value counts as a number only if Integer.valueOf parses it, so digit strings beyond
		// int range are treated as text.
		boolean thisIsNumber = true;
		try {
			Integer.valueOf(position);
		} catch (NumberFormatException e) {
			thisIsNumber = false;
		}

		boolean otherIsNumber = true;
		try {
			Integer.valueOf(((WellPosition) o).position);
		} catch (NumberFormatException e) {
			otherIsNumber = false;
		}

		// both numbers
		if (thisIsNumber && otherIsNumber) {
			return Integer.valueOf(position).compareTo(Integer.valueOf(((WellPosition) o).position));

			// both not numbers. both need to be alpha-numeric
		} else if (!thisIsNumber && !otherIsNumber) {
			// If either side is not one letter plus digits, such as "AB1", the whole pair uses
			// string order.
			if (position.matches("[a-zA-Z][0-9]+") == false || ((WellPosition) o).position.matches("[a-zA-Z][0-9]+") == false) {
				return position.compareTo(((WellPosition) o).position);	
			}
		
			Character thisChar = position.charAt(0);
			thisChar = Character.toUpperCase(thisChar);

			Character thatChar = ((WellPosition) o).position.charAt(0);
			thatChar = Character.toUpperCase(thatChar);

			// "A2" comes before "a10" because 2 < 10, where string order would put "A10" first;
			// "a10" versus "B2" is decided by A before B.
			if (thisChar.compareTo(thatChar) == 0) {
				return Integer.valueOf(position.substring(1)).compareTo(Integer.valueOf(((WellPosition) o).position.substring(1)));
			} else {
				return thisChar.compareTo(thatChar);
			}

			// mixed numbers and letters. okay to just compare
		} else {
			// Here "12" versus "A1" compares '1' with 'A', so the all-digit label sorts first.
			return position.compareTo(((WellPosition) o).position);
		}
	}

	public String toString() {
		return position;
	}
}
