/*
 * Parses the UDP header that follows the IP header of an InboundPacket and builds reply datagrams
 * aimed back at the sender. The constructor runs extractRequest once and records in valid whether
 * the packet is UDP and its length fields fit the buffer; the port and payload fields are only
 * meaningful when valid is true. reply swaps the request's ports and addresses and writes a
 * 12-byte pseudo-header in front of the UDP header so the checksum covers it. It then returns only
 * the UDP header and payload.
 */
package de.priritor.blockit;

import java.util.Arrays;

public class InboundUDPDatagram
{
    final static byte PROTO_UDP = 17;

    final static int PSEUDO_HDRLEN = 12;
    final static int UDP_HDRLEN    = 8;

    int r_srcport, r_dstport, r_len, r_chksum;
    int r_plofs, r_pllen;
    final InboundPacket p;
    final boolean valid;

    public InboundUDPDatagram(InboundPacket ip)
    {
        p = ip;
        valid = extractRequest();
    }

    boolean extractRequest()
    {
        if (p.r_proto != PROTO_UDP) return false;
        // Needs a full 8-byte UDP header after the IP payload offset; a negative offset means the
        // IP layer found none.
        if (p.r_plofs < 0 || p.request.length - p.r_plofs < UDP_HDRLEN) return false;
        r_srcport = InboundPacket.bytes2int(p.request, p.r_plofs  , 2);
        r_dstport = InboundPacket.bytes2int(p.request, p.r_plofs+2, 2);
        r_len     = InboundPacket.bytes2int(p.request, p.r_plofs+4, 2);
        r_chksum  = InboundPacket.bytes2int(p.request, p.r_plofs+6, 2);
        // Rejects a UDP length shorter than its own header or longer than the captured bytes. For
        // example, with IP payload at 20, a 48-byte request and r_len 28, the payload is at 28
        // with length 20.
        if (r_len < UDP_HDRLEN || r_len > p.request.length - p.r_plofs) return false;
        r_plofs = p.r_plofs + UDP_HDRLEN;
        r_pllen = r_len - UDP_HDRLEN;
        return true;
    }

    byte[] reply(byte[] payload, int len)
    {
        byte[] packet = new byte[PSEUDO_HDRLEN+UDP_HDRLEN+len];

        int ptr = 0;

        // Pseudo-header source is the request's destination address, since the reply travels the
        // other way.
        InboundPacket.int2bytes(p.r_dstip,              packet, ptr, 4);

        InboundPacket.int2bytes(p.r_srcip,              packet, ptr+=4, 4);
        ptr += 4;
        packet[ptr++] = 0;  // constant value 0
        packet[ptr++] = PROTO_UDP;
        InboundPacket.int2bytes(UDP_HDRLEN+len,         packet, ptr, 2);

        InboundPacket.int2bytes(r_dstport,              packet, ptr+=2, 2);   // udp src
        InboundPacket.int2bytes(r_srcport,              packet, ptr+=2, 2);   // udp dst
        InboundPacket.int2bytes(UDP_HDRLEN+len,         packet, ptr+=2, 2);   // udp len
        // With len 10: ptr reaches 16 after the length field, so the checksum sits at 18, the
        // payload at 20, and the buffer is 12+8+10 = 30 bytes.
        int chkpos = ptr+2;
        InboundPacket.int2bytes(0,                      packet, ptr+=2, 2);   // udp checksum

        System.arraycopy(payload, 0, packet, ptr+2, len);               // udp payload

        ptr += len + 2;

        // Checksums the whole buffer, pseudo-header included, while the checksum field still holds
        // zero.
        int chksum = InboundPacket.calculateOnesComplement(packet, packet.length);
        InboundPacket.int2bytes(chksum, packet, chkpos, 2);                   //store onesComplement in udp checksum

        // Drops the pseudo-header: for len 10 this copies bytes 12..30, an 18-byte datagram.
        return Arrays.copyOfRange(packet, PSEUDO_HDRLEN, ptr);
    }

}
