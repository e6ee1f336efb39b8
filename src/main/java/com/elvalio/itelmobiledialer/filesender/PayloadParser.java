/*
 * Decodes file-transfer packets. Byte 0 holds a payload type from 1 to 6, bytes 1-2 hold a
 * big-endian packet length, and the body starts at byte 3. DATA bodies are tag-length-value fields
 * with a one-byte tag and a two-byte length. ACK_DATA bodies are a run of sequence ids whose top
 * bit selects a 2- or 4-byte form. ASK, CONFIRMATION and ACK_CONFIRMATION carry one id whose size
 * follows from the packet length minus the 3-byte header. Every Log.d call is gated by logEnabled.
 */
package com.elvalio.itelmobiledialer.filesender;

import com.elvalio.itelmobiledialer.filesender.FileReceiver.ChunkData;

import android.util.Log;

public final class PayloadParser {

	public static boolean logEnabled = true;

	/**
	 * Returns the type 1 to 6, or -101 for an empty array or any other first byte.
	 */
	public static int getPayloadType(final byte[] packetByte) {
		if (packetByte.length == 0) {
			return -101;
		} else {
			int PayloadType = packetByte[0] & 255;
			// ret is 1 when the type lies outside 1 to 6.
			int ret = (PayloadType != 1 && PayloadType != 2 && PayloadType != 3 && PayloadType != 4 && PayloadType != 5 && PayloadType != 6) ? 1 : 0;
			if (ret != 0) {
				if (logEnabled)
					Log.d("Mkhan", "Payload type not valid");
				return -101;
			} else {
				if (logEnabled) {
					String payloadStr = null;
					switch (PayloadType) {
					case 1:
						payloadStr = "PAYLOAD_TYPE_DATA";
						break;
					case 2:
						payloadStr = "PAYLOAD_TYPE_ACK_DATA";
						break;
					case 3:
						payloadStr = "PAYLOAD_TYPE_ASK";
						break;
					case 4:
						payloadStr = "PAYLOAD_TYPE_ECHO";
						break;
					case 5:
						payloadStr = "PAYLOAD_TYPE_CONFIRMATION";
						break;
					case 6:
						payloadStr = "PAYLOAD_TYPE_ACK_CONFIRMAIION";
						break;
					}
					Log.d("Mkhan", "Payload type :" + payloadStr);
				}
				return PayloadType;
			}
		}
	}

	/**
	 * Reads bytes 1-2 big-endian, e.g. 0x01,0x2C gives 300; the array must hold at least 3 bytes.
	 */
	public static int getPayloadLength(final byte[] packetByte) {
		int PayloadLength = packetByte[1] & 255;
		PayloadLength <<= 8;
		PayloadLength |= packetByte[2] & 255;
		if (logEnabled)
			Log.d("Mkhan", "Payload Length : " + String.valueOf(PayloadLength));
		return PayloadLength;
	}

	/**
	 * Collects tag 1 as the sequence offset, tag 3 as text and tag 2 as data bytes. Any field that
	 * is absent leaves offset 0 and text or data null in the returned ChunkData.
	 */
	public static ChunkData parseDataPacket(final int packetLength, final byte[] packetByte) {
		if (logEnabled)
			Log.d("Mkhan", "*******************Parsing DATA Packet********************");
		byte[] curByteArr;
		int byteIndex, offset;
		offset = 0;
		byteIndex = 3;
		String MD5String = null;
		byte[] data = null;
		int end = Math.min(packetLength, packetByte.length);
		// Each field needs a 3-byte header; reading is capped at the smaller of packetLength and
		// the array size.
		while (end - byteIndex >= 3) {
			int tag, curInt, imm;
			/* one byte tag followed by a two byte big-endian length */
			tag = packetByte[byteIndex] & 0xff;
			byteIndex++;
			curInt = packetByte[byteIndex] & 0xff;
			curInt <<= 8;
			byteIndex++;
			imm = packetByte[byteIndex] & 0xff;
			curInt |= imm;
			byteIndex++;

			// A field running past the end stops parsing; fields already read are still returned.
			if (curInt > end - byteIndex) {
				if (logEnabled)
					Log.d("Mkhan", "Data packet field length exceeds packet");
				break;
			}

			switch (tag) {

			// A 2-byte offset is read as a plain big-endian value; a 4-byte one goes through
			// readSequenceId with its top bit masked. Example: 0x80,0x00,0x01,0x00 gives 256.
			case 1:
				if (curInt == 2) {
					offset = packetByte[byteIndex] & 0xFF;
					offset = (offset << 8);
					byteIndex++;
					imm = packetByte[byteIndex] & 0xFF;
					offset = offset | imm;
					byteIndex++;
				} else if (curInt == 4) {
					offset = readSequenceId(true, packetByte, byteIndex);
					byteIndex += 4;

				}
				if (logEnabled)
					Log.d("Mkhan", "Data packet sequence ID : " + String.valueOf(offset));
				break;

			case 3:
				MD5String = new String(packetByte, byteIndex, curInt);
				byteIndex += curInt;
				if (logEnabled)
					Log.d("Mkhan", "Data packet  MD5 String : " + MD5String);
				break;

			case 2:
				curByteArr = new byte[curInt];

				data = curByteArr;
				System.arraycopy(packetByte, byteIndex, curByteArr, 0, curInt);
				byteIndex += curInt;
				if (logEnabled)
					Log.d("Mkhan", "Data packet  Data length : " + curInt);
				break;
			}
		}
		ChunkData c = new ChunkData();
		c.offset = offset;
		c.text = MD5String;
		c.data = data;
		return c;
	}

	/**
	 * Works in two passes: the first counts the ids so the array can be sized, the second decodes
	 * them. Example: body 0x00,0x05,0x80,0x00,0x01,0x00 counts 2 ids, 5 in 2-byte form and then
	 * 256 in 4-byte form.
	 */
	public static int[] parseAckDataPackets(final int packetLength, final byte[] packetByte) {
		int byteIndex = 3;
		int offsetsCount = 0;
		int currentOffset = byteIndex;
		int end = Math.min(packetLength, packetByte.length);
		while (currentOffset < end) {
			int MSB = packetByte[currentOffset] >>> 7 & 1;
			int size = (MSB == 1) ? 4 : 2;
			// An id that would run past the end is not counted, so the second pass never reads out
			// of range.
			if (size > end - currentOffset) {
				break;
			}
			currentOffset += size;
			offsetsCount++;
		}
		int[] sequenceNumber = new int[offsetsCount];

		if (logEnabled) {
			Log.d("Mkhan", "******************Parsing ACK_DATA Packet******************");
			Log.d("Mkhan", "Number of ack data sequenceId received " + String.valueOf(offsetsCount));
		}

		for (int i = 0; i < offsetsCount; i++) {

			int MSB = packetByte[byteIndex] >>> 7 & 1;
			if (MSB == 1) {
				sequenceNumber[i] = readSequenceId(true, packetByte, byteIndex);
				byteIndex += 4;
			} else if (MSB == 0) {
				sequenceNumber[i] = packetByte[byteIndex] & 0xFF;
				sequenceNumber[i] = (sequenceNumber[i] << 8);
				byteIndex++;
				int imm = packetByte[byteIndex] & 0xFF;
				sequenceNumber[i] = sequenceNumber[i] | imm;
				byteIndex++;

			}
			if (logEnabled) {
				Log.d("Mkhan", "Received Ack data sequenceID " + sequenceNumber[i]);
			}
		}
		return sequenceNumber;
	}

	/**
	 * The id size is packetLength minus the 3-byte header: 2 reads 16 bits, 4 uses readSequenceId
	 * with SequenceConfig.enable4ByteIds, and any other size leaves 0. The result is only logged,
	 * and the array must hold packetLength bytes.
	 */
	public static void parseAskPacket(final int packetLength, final byte[] packetByte) {
		int curInt = packetLength - 3;

		int sequenceNumber = 0;

		if (curInt == 2) {

			sequenceNumber = packetByte[3] & 0xff;
			sequenceNumber = (sequenceNumber << 8);
			sequenceNumber |= packetByte[4] & 0xff;

		} else if (curInt == 4) {
			sequenceNumber = readSequenceId(SequenceConfig.enable4ByteIds, packetByte, 3);
		}

		if (logEnabled) {
			Log.d("Mkhan37", "*****************Parsing ASK Packet*******************");
			Log.d("Mkhan37", "Received Ask packet sequenceId length :" + curInt + "\nAsk packet sequenceId :" + sequenceNumber);
		}
	}

	/**
	 * Decodes like parseAskPacket and returns the id, 0 when the size is neither 2 nor 4.
	 */
	public static int parseConfirmationPacket(final int packetLength, final byte[] packetByte) {
		int curInt = packetLength - 3;

		int sequenceNumber = 0;

		if (curInt == 2) {
			sequenceNumber = packetByte[3] & 0xff;
			sequenceNumber = (sequenceNumber << 8);
			sequenceNumber |= packetByte[4] & 0xff;

		} else if (curInt == 4) {
			sequenceNumber = readSequenceId(SequenceConfig.enable4ByteIds, packetByte, 3);
		}
		if (logEnabled) {
			Log.d("Mkhan37", "**************Parsing CONFIRMATION Packet****************");
			Log.d("Mkhan37", "Confirmation packet sequenceId length :" + curInt + "\nConfirmation packet sequenceId :" + sequenceNumber);
		}
		return sequenceNumber;
	}

	/**
	 * Same decoding as parseConfirmationPacket, applied to ACK_CONFIRMATION packets.
	 */
	public static int parseAckConfirmationPacket(final int packetLength, final byte[] packetByte) {
		int curInt = packetLength - 3;
		int sequenceNumber = 0;
		if (curInt == 2) {
			sequenceNumber = packetByte[3] & 0xff;
			sequenceNumber = (sequenceNumber << 8);
			sequenceNumber |= packetByte[4] & 0xff;

		} else if (curInt == 4) {
			sequenceNumber = readSequenceId(SequenceConfig.enable4ByteIds, packetByte, 3);
		}
		if (logEnabled) {
			Log.d("Mkhan37", "*************Parsing ACK_CONFIRMATION Packet**************");
			Log.d("Mkhan37", "Ack Confirmation packet sequenceId length :" + curInt + "\nAck Confirmation packet sequenceId :" + sequenceNumber);
		}
		return sequenceNumber;
	}

	/**
	 * Reads four bytes big-endian. With isCompact the top bit is cleared, so 0x80,0x00,0x01,0x00
	 * gives 256; without it the same bytes give 0x80000100, which is negative as an int
	 * (-2147483392).
	 */
	private static int readSequenceId(boolean isCompact, byte[] buff, int offset) {
		if (isCompact) { // four bytes, the top bit of the first one is masked out
			int rv = (buff[offset++] & 0x7f) << 8;
			rv |= (buff[offset++] & 0xff);
			rv = rv << 8;
			rv |= (buff[offset++] & 0xff);
			rv = rv << 8;
			rv |= (buff[offset] & 0xff);
			return rv;
		} else {
			int rv = ((buff[offset++] & 0xff)) << 8;
			rv |= (buff[offset++] & 0xff);
			rv = rv << 8;
			rv |= (buff[offset++] & 0xff);
			rv = rv << 8;
			rv |= (buff[offset] & 0xff);
			return rv;
		}
	}

}
