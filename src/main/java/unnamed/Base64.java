/*
 * Encodes bytes as Base64 text using the letters A–Z, a–z, the digits 0–9, '+' and '/', padding
 * with '='. The static initializer fills the lookup tables once, before any call. The whole-array
 * overload delegates to the offset/length overload, which turns each group of three input bytes
 * into four output characters.
 */
package unnamed;

public class Base64 {
	private static final char[] encodeTable = new char[64];
	private static final byte[] decodeTable = new byte[128];
	private static final String lineSeparator = System.getProperty("line.separator");

	static {
		int i, j;
		for (i = 0, j = 'A'; j <= 'Z'; i++, j++)
			encodeTable[i] = (char)j;
		for (j = 'a'; j <= 'z'; i++, j++)
			encodeTable[i] = (char)j;
		for (j = '0'; j <= '9'; i++, j++)
			encodeTable[i] = (char)j;
		encodeTable[i++] = '+';
		encodeTable[i++] = '/';
		// Entries stay -1 for characters outside the alphabet; the next loop sets the alphabet's
		// characters to their 6-bit values.
		for (i = 0; i < decodeTable.length; i++)
			decodeTable[i] = -1;
		for (i = 0; i < 64; i++)
			decodeTable[encodeTable[i]] = (byte) i;
	}
	public static char[] encode(byte[] data) {
		return encode(data, 0, data.length);
	}
	public static char[] encode(byte[] data, int offset, int length) {
		// Counts only the characters that carry data. For length 4 this gives (16+2)/3 = 6, while
		// the array holds 8, so the last two characters become '='.
		int numEncodedChars = (length * 4 + 2) / 3;
		char[] encodedChars = new char[(length + 2) / 3 * 4];
		int end = offset + length;
		int di = offset;
		int ei = 0;
		while (di < end) {
			int b1 = data[di++] & 0xFF;
			// Bytes past the end read as zero, so k2 to k4 are still defined for a short final
			// group.
			int b2 = (di < end ? data[di++] : 0) & 0xFF;
			int b3 = (di < end ? data[di++] : 0) & 0xFF;
			int k1 = b1 >>> 2;
			int k2 = ((b1 & 3) << 4) | (b2 >>> 4);
			int k3 = ((b2 & 15) << 2) | (b3 >>> 6);
			int k4 = b3 & 63;
			encodedChars[ei++] = encodeTable[k1];
			encodedChars[ei++] = encodeTable[k2];
			encodedChars[ei] = ei < numEncodedChars ? encodeTable[k3] : '=';
			ei++;
			encodedChars[ei] = ei < numEncodedChars ? encodeTable[k4] : '=';
			ei++;
		}
		return encodedChars;
	}
}
