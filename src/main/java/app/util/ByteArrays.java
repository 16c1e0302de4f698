/*
 * appendRow, appendByte and dropLast return new arrays one entry longer or shorter, with the old
 * entries copied across. The two sorts reorder their argument in place by pairwise swaps.
 */
package app.util;

public class ByteArrays {
	/**
	 * Sorts ascending by column col, swapping whole row references. The sort is not stable: keys
	 * 2a, 2b, 1 end as 1, 2b, 2a.
	 */
	public static void sortRowsByColumn(byte[][] src, byte col) {
		for (byte vertical = 0; vertical < (src.length-1); vertical++) {
			for (byte check = (byte)(vertical+1); check < src.length; check++) {
				if (src[vertical][col] > src[check][col]) {
					byte[] temp = src[vertical];
					src[vertical] = src[check];
					src[check] = temp;
				}
			}
		}
	}

	/**
	 * The new outer array shares the row arrays of src.
	 */
	public static byte[][] appendRow(byte[][] src, byte[] append) {
		byte[][] ret = new byte[src.length+1][];
		for (byte copy = 0; copy < src.length; copy++)
			ret[copy] = src[copy];
		ret[src.length] = append;
		return ret;
	}

	/**
	 * src must not be empty: length 0 gives new byte[-1], which throws NegativeArraySizeException.
	 */
	public static byte[] dropLast(byte[] src) {
		byte[] ret = new byte[src.length-1];
		for (byte copy = 0; copy < ret.length; copy++)
			ret[copy] = src[copy];
		return ret;
	}

	public static byte[] appendByte(byte[] src, byte append) {
		byte[] ret = new byte[src.length+1];
		for (byte copy = 0; copy < src.length; copy++)
			ret[copy] = src[copy];
		ret[src.length] = append;
		return ret;
	}

	public static void sortBytes(byte[] src) {
		for (byte vertical = 0; vertical < (src.length-1); vertical++) {
			for (byte check = (byte)(vertical+1); check < src.length; check++) {
				if (src[vertical] > src[check]) {
					byte temp = src[vertical];
					src[vertical] = src[check];
					src[check] = temp;
				}
			}
		}
	}
}
