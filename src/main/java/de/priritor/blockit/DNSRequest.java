/*
 * Parses the DNS message inside a UDP datagram captured from the tunnel. It reads the 12-byte
 * header and, for a standard query with exactly one question, the question's name, type and class.
 * It can then build a REFUSED reply or copy the raw payload for forwarding. valid is fixed at
 * construction from the parse result.
 */
package de.priritor.blockit;

import android.annotation.SuppressLint;

import java.util.Arrays;

public class DNSRequest {
	
	protected static final String LOG_TAG = "DNSRequest";
	
	static final boolean DEBUG = false;

	InboundUDPDatagram u;
	
	int r_flags;
	int r_qdcount;
	
	boolean isNormalQuery;
	
	/**
	 * Absolute offset in the packet buffer just past QCLASS, which marks the end of the copy
	 * reply_REFUSED makes.
	 */
	int q_endOfQuestion;
	
	String q_name;
	int q_type;
	
	private static final int CLASS_IN = 1;
	int q_class;
	
	int r_id;
	
	final boolean valid;
	
	public DNSRequest(InboundUDPDatagram u) {
		this.u = u;
		valid = extractData();
	}
	
	/**
	 * Any query with a non-zero opcode, or one whose question count is not one, is reported valid
	 * without reading a question.
	 */
	boolean extractData() {
		if (u.r_pllen < 12) return false;
		r_id = InboundPacket.bytes2int(u.p.request, u.r_plofs, 2);
		r_flags = InboundPacket.bytes2int(u.p.request, u.r_plofs + 2, 2);
		if ((r_flags & 0x8000) != 0) return false; // reply, not a request
		isNormalQuery = (r_flags & 0x7800) == 0;
		if (!isNormalQuery) return true;
		r_qdcount = InboundPacket.bytes2int(u.p.request, u.r_plofs + 4, 2);
		if (r_qdcount != 1) return true;
		return extractQuery();
	}
	
	@SuppressLint("DefaultLocale")
	boolean extractQuery() {
		int ofs = u.r_plofs + 12;
		int end = u.r_plofs + u.r_pllen;
		// extract QNAME
		// cheap, brute-force minimal processing
		StringBuilder sb = new StringBuilder(256);
		while (ofs < end) {
			int len = (((int)u.p.request[ofs]) & 0xff);
			if (len > 63) return false;
			ofs++;
			if (len == 0) {
				q_name = sb.toString().toLowerCase();
				if (ofs + 4 > end) return false;
				q_type = InboundPacket.bytes2int(u.p.request, ofs, 2);
				ofs += 2;
				q_class = InboundPacket.bytes2int(u.p.request, ofs, 2);
				ofs += 2;
				if (q_class != CLASS_IN) return false;
				q_endOfQuestion = ofs;
				return true;
			}
			// At least one byte must follow the label, for the next length or the terminating
			// zero.
			if (ofs + len >= end) return false;
			if (sb.length() > 0) sb.append('.');
			for (int i = 0; i < len; i++) {
				sb.append((char)u.p.request[ofs + i]);
			}
			ofs = ofs + len;
		}
		return false;
	}
	
	byte[] reply_REFUSED() {
		int rlen = q_endOfQuestion - u.r_plofs;
		byte[] r = new byte[rlen];
		System.arraycopy(u.p.request, u.r_plofs, r, 0, rlen);
		InboundPacket.int2bytes(0, r, 6, 2); // ancount
		InboundPacket.int2bytes(0, r, 8, 2); // nscount
		InboundPacket.int2bytes(0, r, 10, 2); // arcount
		// QR = 1: reply; Opcode, AA and RD: copied; TC = 0: not truncated; Z = 000: reserved
		// RA: set if recursion was desired
		// rcode = 0101: refused
		int flags = (r_flags & 0xfd00) | 0x8005;
		// A request with flags 0x0100 (RD set) becomes (0x0100 & 0xfd00) | 0x8005 | 0x80 = 0x8185.
		if ((r_flags & 0x0100) != 0) flags |= 0x80;
		InboundPacket.int2bytes(flags, r, 2, 2);
		return r;
	}
	
	byte[] getRequest() {
		return Arrays.copyOfRange(u.p.request, u.r_plofs, u.r_plofs + u.r_pllen);
	}

}
