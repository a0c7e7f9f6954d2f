/*
 * Wraps a DNS request for forwarding: the constructor overwrites the request's first two bytes
 * with a random 16-bit ID, and receiveReply writes the original ID back into the reply before
 * handing it to the VPN service.
 */
package de.priritor.blockit;

import java.security.SecureRandom;

public class OutboundRequest {
	protected static final String LOG_TAG = "OutboundRequest";
	final DNSRequest r;
	final byte[] or;
	final long whenCreated=System.currentTimeMillis();
	final int originalId;
	final int newId;
	static final SecureRandom sr=new SecureRandom();
	static final boolean DEBUG=false;

	public OutboundRequest(DNSRequest r) {
		this.r=r;
		or=r.getRequest();
		originalId=InboundPacket.bytes2int(or, 0, 2);
		//new request id to get an overall different port/Id combination
		synchronized (sr) {
			// nextInt(0x10000) yields 0 to 65535, exactly the range of the two ID bytes.
			newId=sr.nextInt(0x10000);
		}
		InboundPacket.int2bytes(newId, this.or, 0, 2);
	}
	void receiveReply(byte[] reply, int len) {
		//restore original id
		InboundPacket.int2bytes(originalId, reply, 0, 2);
		r.u.p.vpns.receiveReply(r, reply, len);
	}
}
