package com.milador.live.bluetooth.connection.command;

/**
 * Text form of a 64-bit pen ID: the upper 32 bits are the manufacturer and the lower 32 bits the
 * sequence number.
 */
public class PenSerial {

	/**
	 * The pen serial number is the pen ID. It's basically the same thing, just represented in a separate way.
	 */
	private long penId;

	private class Base30Encoder {

		private int value;
		private int length;

		public Base30Encoder(int value, int length) {
			this.value = value;
			this.length = length;
		}

		@Override
		public String toString() {
			int i = value;
			StringBuffer sb = new StringBuffer(length);
			// Only the lowest `length` digits are kept. The ranges fit exactly: 26999 < 30^3 =
			// 27000, 728999999 < 30^6 = 729000000 and checksum < 877 < 30^2 = 900.
			char digits[] = "ABCDEFGHJKMNPQRSTUWXYZ23456789".toCharArray();
			for (int pos = 0; pos < length; pos++) {
				sb.append(digits[i % 30]);
				i /= 30;
			}
			// Digits are produced least significant first.
			return sb.reverse().toString();
		}
	}

	public PenSerial(long penId) {
		this.penId = penId;
		// Validates the ID's parts, throwing NumberFormatException when out of range, and rebuilds
		// the same ID from them.
		setManufacturerAndSequence(getManufacturer(), getSequenceNumber());
	}

	private void setManufacturerAndSequence(int manufacturer, int sequence) {
		if (manufacturer < 1 || manufacturer > 26999) {
			throw new NumberFormatException("manufacturer out of range: " + manufacturer + " max: 26999");
		}
		if (sequence < 1 || sequence > 728999999) {
			throw new NumberFormatException("sequenceNumber out of range:" + sequence + "728999999");
		}

		this.penId = (((long) manufacturer) << 32) + sequence;
	}

	/**
	 * Get the upper 32-bits of the pen ID, which will be the manufacturer ID.
	 *
	 * @return Upper 32-bits of the pen ID.
	 */
	public int getManufacturer() {
		// Unsigned shift, so the sign bit does not spread into the result.
		return (int) (penId >>> 32);
	}

	/**
	 * Get the lower 32-bits of the pen ID.
	 *
	 * @return Lower 32-bits of the pen ID.
	 */
	public int getSequenceNumber() {
		return (int) (penId & 0xffffffffL);
	}

	/**
	 * Compute checksum
	 */
	public int computeChecksum() {
		return (int) (penId % 877);
	}

	private int checkDigit() {
		return computeChecksum();
	}

	public String toString() {
		Base30Encoder manufacturer = new Base30Encoder(getManufacturer(), 3);
		Base30Encoder sequence = new Base30Encoder(getSequenceNumber(), 6);
		Base30Encoder check = new Base30Encoder(checkDigit(), 2);

		// Format XXX-XXX-XXX-XX: manufacturer, the sequence split into two halves of three digits,
		// then the check digits. Manufacturer 1 gives "AAB".
		String sn = manufacturer + "-" + sequence.toString().substring(0, 3) + "-" + sequence.toString().substring(3, 6) + "-" + check;
		return sn.toUpperCase();
	}

}
