/*
 * Stand-in for the VPN tunnel device, which Android's VpnService.Builder.establish() hands out and
 * which nothing answers under Robolectric. This shadow replaces establish() alone; the builder's
 * other methods stay the framework's. The tunnel is a connected pair of loopback datagram sockets
 * in blocking mode, so each read gives one packet and each write sends one, as a tun device does:
 * the app gets one end as its ParcelFileDescriptor, and Tunnel.peer is the other end, where a run
 * or test writes IP packets in and reads what comes back. Each establish() also keeps what the
 * builder was given, for a run to show.
 */
package de.priritor.blockit.host;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

	/** The tunnel that the latest establish() built. */
	public static volatile Tunnel last;

	@RealObject
	VpnService.Builder builder;

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
		List<LinkAddress> addresses = ReflectionHelpers.getField(builder, "mAddresses");
		List<RouteInfo> routes = ReflectionHelpers.getField(builder, "mRoutes");
		Tunnel t = new Tunnel();
		for (LinkAddress a : addresses) {
			t.addresses.add(a.toString());
		}
		t.dnsServers.addAll(config.dnsServers);
		for (RouteInfo r : routes) {
			t.routes.add(r.getDestination().toString());
		}
		last = t;
		return t.descriptor;
	}

	public static class Tunnel {
		public final List<String> addresses = new ArrayList<String>();
		public final List<String> dnsServers = new ArrayList<String>();
		/** Each route as address/prefix length. */
		public final List<String> routes = new ArrayList<String>();
		/** The host's end of the tunnel. */
		public final DatagramChannel peer;
		final DatagramChannel app;
		final TunnelDescriptor descriptor;
		volatile boolean closed;

		Tunnel() throws IOException {
			InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", 0);
			app = DatagramChannel.open().bind(loopback);
			peer = DatagramChannel.open().bind(loopback);
			app.connect(peer.getLocalAddress());
			peer.connect(app.getLocalAddress());
			descriptor = new TunnelDescriptor(this);
		}

		public boolean isClosed() {
			return closed;
		}
	}

	static class TunnelDescriptor extends ParcelFileDescriptor {
		final Tunnel tunnel;
		final FileDescriptor fd;

		TunnelDescriptor(Tunnel tunnel) {
			super((ParcelFileDescriptor) null);
			this.tunnel = tunnel;
			this.fd = ReflectionHelpers.getField(tunnel.app, "fd");
		}

		@Override
		public FileDescriptor getFileDescriptor() {
			return fd;
		}

		@Override
		public void close() throws IOException {
			if (tunnel.closed) {
				return;
			}
			tunnel.closed = true;
			// a reader blocked on the app's end reads the empty packet as the end of the stream
			tunnel.peer.write(ByteBuffer.allocate(0));
			tunnel.app.close();
			tunnel.peer.close();
		}
	}
}
