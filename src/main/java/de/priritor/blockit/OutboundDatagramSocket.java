package de.priritor.blockit;

import android.util.SparseArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

public class OutboundDatagramSocket extends DatagramSocket {

	private static final int NET_MTU=1500;
	protected static String LOG_TAG = "OutboundDatagramSocket";
	static final boolean DEBUG=false;

	final long whenCreated=System.currentTimeMillis();
	static long whenLastCreated;

	private static final int MAXAGE_SOCKETS = 5000;
	private static final int MAXAGE_REQUESTS = 30*1000;
	private static final int EXPIRE_REQUESTS_EVERY=10000;

	/*
	 * Several outbound sockets are kept, so that outgoing DNS requests
	 * are spread over different source ports in addition to their
	 * random IDs.
	 */

	static final ArrayList<OutboundDatagramSocket> sockets=new ArrayList<OutboundDatagramSocket>();

	/**
	 * Only sockets younger than MAXAGE_SOCKETS (5000 ms) are returned; otherwise a new one is
	 * created and pooled.
	 */
	static OutboundDatagramSocket getSocket() throws SocketException {
		OutboundDatagramSocket ods=null;
		synchronized(sockets) {
			if (!sockets.isEmpty()) {
				//reuse a socket that is not too old
				Iterator<OutboundDatagramSocket> i=sockets.iterator();
				long now=System.currentTimeMillis();
				while (ods==null && i.hasNext()) {
					ods=i.next();
					if (now-ods.whenCreated>MAXAGE_SOCKETS) {
						if (ods.expire(now)) {
							ods.close();
							i.remove();
						}
						ods=null;
					}
				}
			}
			if (ods==null) {
				ods=new OutboundDatagramSocket();
				sockets.add(ods);
			}
		}
		return ods;
	}

	final SparseArray<OutboundRequest> requests=new SparseArray<OutboundRequest>(); //int index

	protected OutboundDatagramSocket() throws SocketException {
		//replies are received on a separate thread
		Thread t=new Thread(new Runnable() {
			@Override
			public void run() {
				receiveThread();
			}
		});
		t.start();
	}

	void sendRequest(OutboundRequest request, InetAddress dest, int destport) {
		DatagramPacket dp=new DatagramPacket(request.or, request.or.length, dest, destport);

		// The entry is registered before sending so that a fast reply always finds it. The key
		// uses the random ID, not the client's.
		int key=makeKey(request.newId,dest,destport);
		synchronized (requests) {
			requests.put(key,request);
		}
		try {
			send(dp);
		} catch (IOException e) {
			//no packet is sent and no reply will arrive;
			//the entry in requests is removed later by expire()
		}
	}


	static int makeKey(int id, InetAddress dest, int destport) {
		int key;
		//use last two octett and port to make an int
		//but bear in mind it may be a v6 address!
		byte[] b=dest.getAddress();
		key=id<<16 | (  0xFFFF & ((b[b.length-2]<<8 | (b[b.length-1]&0xFF)) ^ destport)  );
		return key;
	}

	final void receiveThread() {
		boolean stop=false;
		while (!stop) {
			DatagramPacket dp=new DatagramPacket(new byte[NET_MTU], NET_MTU);
			try {
				receive(dp);
			} catch (IOException e) {
				//an exception from receive stops the thread
				stop=true;
				break;
			}
			// The first two bytes of a DNS message are its ID.
			if (dp.getLength()>=20) {
				int id=InboundPacket.bytes2int(dp.getData(),0,2);
				int key=makeKey(id,dp.getAddress(),dp.getPort());
				OutboundRequest r;
				synchronized(requests) {
					// The entry is removed under the lock, so each request gets at most one reply
					// and duplicates are dropped.
					r=requests.get(key);
					if (r!=null) {
						requests.remove(key);
					}
				}
				if (r!=null) {
					r.receiveReply(dp.getData(),dp.getLength());
				}
			}
		}
	}

	volatile long lastExpired;
	/**
	 * Runs at most every 10 s and drops requests older than 30 s. Returns true only when it ran
	 * and no requests remain.
	 */
	boolean expire(long now) {
		boolean expired=false;
		if (now-lastExpired>=EXPIRE_REQUESTS_EVERY) {
			lastExpired=now;
			long expiryDate=now-MAXAGE_REQUESTS;

			int i=0;
			synchronized(requests) {
				while (i<requests.size()) {
					OutboundRequest r=requests.valueAt(i);
					if (r.whenCreated<expiryDate) {
						requests.removeAt(i);
					} else {
						i++;
					}
				}
			}
			if (i==0) expired=true;
		}
		return expired;
	}

}
