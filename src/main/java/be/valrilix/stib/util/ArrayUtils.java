package be.valrilix.stib.util;

/**
 * Various utility functions for working with arrays.
 */
public class ArrayUtils {
	
	/**
	 * Finds the first occurrence of the given object in the array, using its <code>equals()</code> method.
	 * @param <T> Type of the objects stored in the array.
	 * @param array Array to search.
	 * @param value Object to find.
	 * @return Index of the object in the array, or <code>-1</code> if not found.
	 */
	public static <T> int indexOf(T[] array, T value) {
		for (int i = 0; i < array.length; i++) {
			// Calls equals on value, so a null value throws NullPointerException. Null array
			// elements are allowed.
			if (value.equals(array[i])) {
				return i;
			}
		}
		return -1;
	}

}
