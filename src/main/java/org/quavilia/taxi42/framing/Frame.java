/*
 * Packs UTF-8 text into frames and unpacks them from a receive buffer. wrap puts the message bytes
 * between a two-byte start marker and a two-byte end marker. extractFrame takes everything up to
 * the first end marker, returns the text and shifts the rest of the buffer to the front.
 */
package org.quavilia.taxi42.framing;

import java.io.UnsupportedEncodingException;

public class Frame
{
	public static final byte[] startMarker = { 0x00, 0x00 };
	public static final byte[] endMarker = { (byte) 0xFF, (byte) 0xFF };

	// buf - accumulates received bytes
	// returns length of the extracted frame, or zero if no frame extracted
	public static int extractFrame(byte[] buf, StringBuffer message)
	{
		message.setLength(0);
		// Looks only for the first FF FF pair and never checks the start marker: the first two
		// bytes of the frame are simply dropped. UTF-8 never produces a 0xFF byte, so a payload
		// made by wrap cannot end a frame early.
		for (int i = 0; i <= buf.length - endMarker.length; ++i) {
			if (buf[i] == endMarker[0]) {
				boolean match = true;
				for (int j = 0; j < endMarker.length; ++j) {
					if (buf[i + j] != endMarker[j]) {
						match = false;
						break;
					}
				}
				if (match) {
					// end marker found
					byte[] msg = new byte[i + endMarker.length];

					// Example: buf = 00 00 68 69 FF FF 41 00 gives i = 4 and a 6-byte msg. message
					// becomes "hi", buf becomes 41 then seven zeros, and 6 is returned.
					System.arraycopy(buf, 0, msg, 0, msg.length);
					// zero extracted data out of buf
					for (int k = 0; k < msg.length; ++k) {
						buf[k] = 0;
					}
					// offset remaining data within buf
					System.arraycopy(buf, msg.length, buf, 0, buf.length - msg.length);

					for (int k = buf.length - msg.length; k < buf.length; ++k) {
						buf[k] = 0;
					}
					try {
						message.append(new String(msg, startMarker.length, msg.length - startMarker.length
								- endMarker.length, "UTF8"));
					} catch (UnsupportedEncodingException e) {
						// UTF8 is always supported
					}
					return msg.length;
				}
			}
		}
		return 0;
	}

	public static byte[] wrap(String msg)
	{
		byte[] result = null;

		try {
			byte[] buf = msg.getBytes("UTF-8");

			// A null msg or a failed encoding throws here, is caught below, and leaves result
			// null.
			result = new byte[buf.length + startMarker.length + endMarker.length];

			for (int i = 0; i < startMarker.length; ++i) {
				result[i] = startMarker[i];
			}
			for (int i = 0; i < buf.length; ++i) {
				result[i + startMarker.length] = buf[i];
			}
			for (int i = 0; i < endMarker.length; ++i) {
				result[i + startMarker.length + buf.length] = endMarker[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
