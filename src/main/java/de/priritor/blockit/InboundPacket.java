package de.priritor.blockit;

/**
 * Parsed IPv4 header of one raw packet, plus a builder for replies with source and destination
 * swapped.
 */
public class InboundPacket {

	final DNSBlockingService vpns;

	final byte[] request;
	final int rlen;
	/**
	 * False for non-IPv4 and fragmented packets, in which case the header fields are not filled
	 * in.
	 */
	final boolean valid;

	byte r_tos;
	byte r_ihl;
	int r_len;
	int r_id;
	int r_srcip;
	int r_dstip;
	byte r_ttl;
	byte r_proto;
	int r_chksum;
	int r_plofs;

	// ttl of reply packets
	static final byte REPLY_TTL = 31;
	// minimum size for IP-header (packet without payload)
	static final int IP_HDR_SIZE_WITHOUT_EXTENSIONS = 20;
	protected static final String LOG_TAG = "InboundPacket";

	static final boolean DEBUG = false;

	public InboundPacket(DNSBlockingService s, byte[] buffer, int length) {
		vpns = s;
		request = buffer;
		rlen = length;
		// fillInData reads fixed offsets 0 to 19, so buffer must hold at least 20 bytes.
		valid = fillInData();
	}

	final boolean fillInData() {
		// request[0] = version << 4 | ihl:
		// xxxx: version (4,6 are useful)
		// xxxx: IHL

		if ((request[0] & 0xf0) == 64) {
			// ipv4

			// r_ihl = header length in 4 byte words
			r_ihl = (byte) (request[0] & 0xf);
			// type of service
			r_tos = request[1];

			r_len = bytes2int(request, 2, 2);

			r_id = bytes2int(request, 4, 2);

			// drop fragmented packets (only the DF flag may be set)
			if (((request[6] & ~0x40) != 0) || (request[7] != 0)) {
				// Example: bytes 6 and 7 of 0x40 0x00 (DF only) pass, while MF (0x20) or any
				// fragment offset ends here.
				return false;
			}

			r_ttl = request[8];

			r_proto = request[9];

			// checksum over ip header
			r_chksum = bytes2int(request, 10, 2);

			// src and dst ip
			r_srcip = bytes2int(request, 12, 4);
			r_dstip = bytes2int(request, 16, 4);

			// Payload offset in bytes, e.g. IHL 5 gives 20.
			r_plofs = r_ihl * 4;

			return true;
		} else {
			return false;
		}
	}

	/**
	 * convert <code>bytes</code> consecutive bytes of buffer <code>array</code>, beginning at <code>offs</code> to an integer.
	 * <code>bytes</code> shall be 1, 2 or 4.
	 * a signed to unsigned conversion is also done.
	 * 
	 * @param array buffer
	 * @param offs begin to read at this offset
	 * @param bytes number of bytes, 1 to 4
	 * @return result
	 */
	static int bytes2int(byte[] array, int offs, int bytes) {
		// Example: bytes 0x01 0xBB give 443. With 4 bytes, a set top bit gives a negative int.
		int x = 0;
		for (int i = 0; i < bytes; i++) {
			x <<= 8;
			x |= ((int) (array[offs + i]) & 0xff);
		}
		return x;
	}

	/**
	 * write the lowest <code>bytes</code> bytes of <code>integer</code> into
	 * <code>array</code> at <code>offs</code>, most significant byte first
	 * 
	 * @param integer
	 * @param array
	 * @param offs
	 * @param bytes
	 */
	static void int2bytes(int integer, byte[] array, int offs, int bytes) {
		// Bits above the requested bytes are dropped, e.g. 0x12345 in 2 bytes becomes 0x23 0x45.
		for (int i = bytes - 1; i >= 0; i--) {
			array[offs + i] = (byte) (integer & 0xff);
			integer >>= 8;
		}
	}

	/**
	 * Internet checksum: 16-bit big-endian words are summed in ones' complement, an odd last byte
	 * is padded with a zero low byte, and the result is inverted to 16 bits.
	 */
	static int calculateOnesComplement(byte[] buf, int length) {
		long sum = 0;
		int i;
		for (i = 0; length > 1; i += 2, length -= 2) {
			long data = ((buf[i] << 8) & 0xFF00) | (buf[i + 1] & 0xFF);
			sum += data;
			// The carry is folded back at each step, e.g. 0xFFFF + 0x0001 = 0x10000 becomes
			// 0x0001.
			if ((sum & 0xFFFF0000) > 0) {
				sum &= 0xFFFF;
				sum += 1;
			}
		}

		if (length > 0) {
			sum += (buf[i] << 8 & 0xFF00);
			if ((sum & 0xFFFF0000) > 0) {
				sum &= 0xFFFF;
				sum += 1;
			}
		}

		sum = ~sum;
		sum &= 0xFFFF;
		return (int) sum;
	}

	/**
	 * create a reply packet from <code>payload</code>, with source and
	 * destination swapped. Protocol <code>proto</code> is put in the IP header,
	 * protocol-specific processing is expected to be completed when called.
	 * 
	 * @param payload protocol-specific payload (TCP header or UDP+DNS payload)
	 * @param length length of <code>payload</code>
	 * @param proto protocol (1=icmp, 6=tcp, 17=udp)
	 * @return the complete IP packet
	 */
	byte[] reply(byte[] payload, int length, byte proto) {
		// The header is always 20 bytes without options, so the total length must fit in 16 bits.
		byte[] p = new byte[IP_HDR_SIZE_WITHOUT_EXTENSIONS + length];
		int pos = 0;

		// protocol version and header length
		// 4 bytes/word
		p[pos++] = 0x40 + 5;
		// TOS
		// copied from the request
		p[pos++] = r_tos;

		// protocol total packet length
		int2bytes(p.length, p, pos, 2);
		pos += 2;

		// ID
		int2bytes(r_id, p, pos, 2);
		pos += 2;

		// flags and fragment offset
		// D=0,M=0, fragment offset = 0
		int2bytes(0, p, pos, 2);
		pos += 2;

		// TTL
		p[pos++] = REPLY_TTL;
		// protocol
		p[pos++] = proto;

		// header checksum (first step fill in the place) 2 bytes
		int chksumOffset = pos;
		// Zeroed first so the checksum field adds nothing to its own sum.
		int2bytes(0, p, pos, 2);
		pos += 2;

		// dest ip (reversed: dest replies)
		int2bytes(r_dstip, p, pos, 4);
		pos += 4;
		// source ip (reversed: source receives)
		int2bytes(r_srcip, p, pos, 4);
		pos += 4;

		// copy payload
		System.arraycopy(payload, 0, p, pos, length);

		// now calculate and fill in the header checksum
		int onescomplement = calculateOnesComplement(p, IP_HDR_SIZE_WITHOUT_EXTENSIONS);
		// Covers only the 20 header bytes; any payload checksum must already be set by the caller.
		int2bytes(onescomplement, p, chksumOffset, 2);

		return p;
	}

	String getDestIP() {
		return getIP(r_dstip);
	}

	String getIP(int ip) {
		return ((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "."
				+ ((ip >> 8) & 255) + "." + ((ip >> 0) & 255);
	}

}
