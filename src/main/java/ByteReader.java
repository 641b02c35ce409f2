/*
 * Reads bytes, shorts, ints and floats, low byte first, from a window [start, end) of a byte array
 * through one cursor, pos. Each read first checks that enough bytes remain and throws IOException
 * without moving pos if they do not; seek moves pos anywhere in [start, end].
 */
import java.io.IOException;

public class ByteReader {

	byte data[];
	int start;
	int end;
	/**
	 * Absolute index into data, not an offset from start.
	 */
	int pos;
	boolean littleEndian;

	/**
	 * Reads cover [inOffset, inOffset + inSize); values are read low byte first.
	 */
	protected ByteReader(byte[] inData, int inOffset, int inSize) {
		this.data = inData;
		this.start = inOffset;
		this.end = inOffset + inSize;

		this.pos = inOffset;

		this.littleEndian = true;
	}

	public static ByteReader wrap(byte[] inData) {
		return (new ByteReader(inData, 0, inData.length));
	}

	public static ByteReader wrapRange(byte[] inData, int inOffset, int inSize) {
		return (new ByteReader(inData, inOffset, inSize));
	}

	public byte readByte() throws IOException {
		if (this.pos > this.end - 1) {
			throw new IOException();
		}
		return (this.data[this.pos++]);
	}

	public short readShort() throws IOException {
		if (this.pos > this.end - 2) {
			throw new IOException();
		}
		byte d0 = this.data[this.pos++];
		byte d1 = this.data[this.pos++];
		if (this.littleEndian) {
			// The masks drop the sign bits each byte gains when promoted to int; bytes 0x34, 0x12
			// give 0x1234, and 0xff, 0xff give -1 once cast to short.
			return (short) ((0xff & (d0 << 0)) | (0xff00 & (d1 << 8)));
		}
		return (short) ((0xff & (d1 << 0)) | (0xff00 & (d0 << 8)));
	}

	public int readInt() throws IOException {
		if (this.pos > this.end - 4) {
			throw new IOException();
		}
		byte d0 = this.data[this.pos++];
		byte d1 = this.data[this.pos++];
		byte d2 = this.data[this.pos++];
		byte d3 = this.data[this.pos++];
		if (this.littleEndian) {
			return ((0xff & (d0 << 0)) | (0xff00 & (d1 << 8)) | (0xff0000 & (d2 << 16)) | (0xff000000 & (d3 << 24)));
		}
		return ((0xff & (d3 << 0)) | (0xff00 & (d2 << 8)) | (0xff0000 & (d1 << 16)) | (0xff000000 & (d0 << 24)));
	}

	public float readFloat() throws IOException {
		return (Float.intBitsToFloat(readInt()));
	}

	public void seek(int inPos) {
		// Out-of-range targets are clamped, not rejected; pos may equal end, which makes the next
		// read throw.
		if (inPos > this.end) {
			this.pos = this.end;
		} else if (inPos < this.start) {
			this.pos = this.start;
		} else {
			this.pos = inPos;
		}
	}
}
