/*
 * Wraps the raw bytes of a DER UTCTime value, requiring at least two leading ASCII digits, and
 * writes them with tag 23 through DerWriter; equality and hashing both use the byte contents.
 */
package app.asn1;

import der.DerWriter;
import java.io.IOException;
import java.util.Arrays;
import text.BytesFormatter;
import util.ArrayHasher;

/**
 * A DER-encoded UTCTime value.
 */
public final class UtcTimeValue extends DerPrimitive {
	public final byte[] bytes;

	public UtcTimeValue(byte[] bytes) {
		// Checked before the digit loop so that a 0- or 1-byte array is rejected here rather than
		// failing on an out-of-range index; a null array throws NullPointerException.
		if (bytes.length < 2) {
			throw new IllegalArgumentException("UTCTime string too short");
		}
		// The array reference is kept as given, so later changes by the caller alter the hash,
		// equality and encoding.
		this.bytes = bytes;
		for (int i = 0; i < 2; i++) {
			if (bytes[i] < '0' || bytes[i] > '9') {
				throw new IllegalArgumentException("illegal characters in UTCTime string");
			}
		}
	}

	@Override
	public int hashCode() {
		return ArrayHasher.hash(bytes);
	}

	@Override
	public boolean asn1Equals(final DerPrimitive value) {
		// Also returns false for null.
		if (!(value instanceof UtcTimeValue)) {
			return false;
		}
		final UtcTimeValue time = (UtcTimeValue) value;
		return Arrays.equals(this.bytes, time.bytes);
	}

	@Override
	public boolean isConstructed() {
		return false;
	}

	@Override
	public int encodedLength(final boolean withTag) {
		return DerWriter.lengthOfEncoding(this.bytes.length, withTag);
	}

	@Override
	public void encode(final DerWriter writer, final boolean withTag) throws IOException {
		// 23 is the UTCTime tag
		writer.writeEncoding(23, withTag, this.bytes);
	}

	@Override
	public String toString() {
		return BytesFormatter.format(this.bytes);
	}
}
