/*
 * Runs a local VPN that filters DNS by name. The tunnel captures packets sent to the virtual DNS
 * server, plus any routes the IP blacklist adds. Each packet is parsed as IP, then UDP, then DNS.
 * A blacklisted name gets a REFUSED reply, and any other query is forwarded to a system
 * nameserver. Packets for any other routed address are logged as blocked and dropped.
 * onStartCommand loads both lists and listens for connectivity changes; start brings the tunnel up
 * off the UI thread, and a connectivity change or a call to changed rebuilds it through _stop then
 * _start. mInterface, net_in and net_out are shared between threads under the lock on this, and a
 * reader thread polls the tunnel with an adaptive wait.
 */
package de.priritor.blockit;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.priritor.activelog.ActiveLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DNSBlockingService extends VpnService implements ChangeListener {

	public static final boolean MATCH_PREFIXED_WWW = true;
	public static final String SHARED_PREFERENCES_PREFIX = "de.priritor.blockit";
	
	public static final String LOG_TAG = "VpnService";
	
	public static final boolean DEBUG_PACKETS = false;
	
	/**
	 * Address handed to the system as its DNS server; only packets sent here are parsed as DNS.
	 */
	static final String IP_DNS = "192.0.2.254";
	/**
	 * Tunnel's own address. With the /30 prefix of IP_VLSM the subnet spans .252 to .255, so both
	 * this and IP_DNS lie inside it.
	 */
	static final String IP_SELF = "192.0.2.253";
	static final int IP_VLSM = 30;
	static final int PORT_DNS = 53;
	
	final String BLACKLIST_FILE = "blacklist.txt";
	final String IPBLACKLIST_FILE = "ipblacklist.txt";
	
	final ArrayList<InetAddress> nameservers = new ArrayList<InetAddress>();
	ParcelFileDescriptor mInterface;
	FileInputStream net_in;
	FileOutputStream net_out;
	
	final ActiveLog log = new ActiveLog();
	
	final Blacklist blacklist = new Blacklist();
	
	final IPBlacklist ipblacklist = new IPBlacklist();
	
	/**
	 * Restarts the tunnel on each connectivity broadcast while it is registered;
	 * br_ConnectivityChanged_isRegistered keeps unregistering to at most once.
	 */
	final BR_ConnectivityChanged br_ConnectivityChanged = new BR_ConnectivityChanged();
	boolean br_ConnectivityChanged_isRegistered;
	
	/**
	 * Round-robin index into nameservers, read and advanced only under the lock on this.
	 */
	int nameservers_ptr;
	
	volatile boolean vpnServicePrepared;
	volatile boolean isRunning;
	/**
	 * Set by start and cleared by stop. It tells restart whether the user wants blocking on,
	 * independent of isRunning.
	 */
	volatile boolean isActivated;
	
	volatile boolean restarting;
	
	static final int MIN_WAIT_TIME = 10;
	static final int MAX_WAIT_TIME = 500;
	
	static final int ON_WRITE_MAX_WAIT_TIME = 100;
	
	// aggressive scale down for time waiting for reply after write
	static final float WAIT_TIME_ADAPTION_FACTOR_DOWN = 5.0f;
	
	// only very conservative (and slow) adaption during wait period
	static final float WAIT_TIME_ADAPTION_FACTOR_UP = 3.0f;
	
	/**
	 * Milliseconds the reader sleeps when a read returns no data. Packets shrink it, idle waits
	 * grow it up to MAX_WAIT_TIME, and writes cap it at ON_WRITE_MAX_WAIT_TIME.
	 */
	volatile int current_wait_time;
	
	public static interface Listener {
		void dnsBlockingServiceStatusChange();
	}
	
	/**
	 * Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class DNSBlockingServiceBinder extends Binder {
	    public DNSBlockingService getService() {
	        // Return this instance so clients can call public methods
	        return DNSBlockingService.this;
	    }
	}
	
	SharedPreferences settings;
	
    /**
     * Reloads both blacklists from their config files on every start command. START_STICKY asks
     * the system to recreate the service if it is killed.
     */
    @Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		blacklist.setContext(this);
		blacklist.setConfigFileName(BLACKLIST_FILE);
		blacklist.readFromConfig();
		ipblacklist.setContext(this);
		ipblacklist.setConfigFileName(IPBLACKLIST_FILE);
		ipblacklist.readFromConfig();
		registerBroadcastReceivers();
		return START_STICKY;
	}
	
	public void onDestroy() {
		unregisterBroadcastReceivers();
	}
	
	private final IBinder binder = new DNSBlockingServiceBinder();
	
	public IBinder onBind(Intent intent) {
		return binder;
	}	
	
	/**
	 * Returning true makes the system call onRebind, rather than onBind, when a client binds
	 * again.
	 */
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	public void onRebind(Intent intent) {}
	
	/**
	 * Unlike stop, this leaves isActivated as it is, so a later connectivity change can still
	 * restart the tunnel.
	 */
	public void onRevoke() {
		_stop();
	}
	
	public SharedPreferences getSettings() {
		if (settings == null) {
			settings = getSharedPreferences(SHARED_PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		}
		return settings;
	}
	
	/**
	 * Runs on a new thread because _start executes getprop, resolves addresses and calls
	 * establish. Passing true marks the service activated once the tunnel is up.
	 */
	void start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				_start(true);
			}
		});
		t.start();
	}
	
	void _start() { _start(false); }
	
	/**
	 * Closes any earlier interface first, so a restart replaces the tunnel instead of stacking a
	 * second one. Every failure logs or returns early and leaves isRunning unchanged.
	 */
	void _start(boolean updateActivated) { // !! must never run on UI thread
		synchronized(this) {
		if (mInterface != null) {
			try { mInterface.close(); } catch (Exception e) {/*ignored*/}
			mInterface = null;
		}
		}
		
		String[] s_nameservers = getSystemNameServers_android();
		if (s_nameservers.length == 0) {
			Log.e(LOG_TAG, "no system nameservers known, cannot start");
			return;
		}
		
		// Entries that fail to parse are skipped; start aborts only when none survive.
		nameservers.clear();
		for (String ns : s_nameservers) {
			try {
				InetAddress ia = InetAddress.getByName(ns);
				nameservers.add(ia);
			} catch (UnknownHostException e) {} // should not happen here as this is just reparsing IP addresses
		}
		
		if (nameservers.size() == 0) {
			Log.e(LOG_TAG, "could not resolve any system nameserver addresses, cannot start");
			return;
		}
		
		Builder builder = new VpnService.Builder();
		
		InetAddress ipa;
		
		try { ipa = InetAddress.getByName(IP_SELF); } catch (Exception e) { return; }
		builder.addAddress(ipa, IP_VLSM);
		try { ipa = InetAddress.getByName(IP_DNS); } catch (Exception e) { return; }
		builder.addDnsServer(ipa);
		// The /32 route sends only DNS traffic to IP_DNS through the tunnel. Other routes come
		// only from the IP blacklist.
		builder.addRoute(ipa, 32);
		ipblacklist.addRoutes(builder);
		builder.setSession("BlockIt!");
		
    	Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 1, intent, 0);
		builder.setConfigureIntent(pi);
		
		try {
			mInterface = builder.establish();
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "VpnService.Builder IllegalStateException (a parameter could not be applied by the operating system). Contact support if this persists. Message: " + e.getMessage());
			return;
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "VpnService.Builder IllegalArgumentException: " + e.getMessage());
			return;
		}
		
		if (mInterface == null) {
			Log.e(LOG_TAG, "OOPS! mInterface is null, could not establish VpnService");
			return;
		}
		
		System.out.println("mInterface set up");
		
		// The reader gets its own thread because readFromNetwork loops until its stream fails or
		// closes; isRunning is set only once that thread begins.
		Thread t = new Thread(new Runnable() {
			public void run() {
				isRunning = true;
				if (updateActivated) isActivated = true;
				notifyListenersOfStatusChange();
				readFromNetwork();
			}
		});
		t.start();
		
	}
	
	void stop() {
		isActivated = false;
		_stop();
	}
	
	/**
	 * Takes the shared references under the lock, then notifies and closes them outside it. When
	 * nothing was started, the null references throw inside the try blocks and are ignored.
	 */
	void _stop() {
		FileInputStream l_net_in;
		FileOutputStream l_net_out;
		ParcelFileDescriptor l_mInterface;
                
                
        synchronized(this) {
            l_net_in = net_in;
            l_net_out = net_out;
            l_mInterface = mInterface;
        }
                
		// stop any possible waiting to a read
		try {
	        // Wakes a reader sleeping in wait on this stream so it can reach its next read, which
	        // then fails on the closed stream and ends the loop.
	        synchronized(l_net_in) {
	        	l_net_in.notify();
	        }
	    	l_net_in.close();
		} catch (Exception e) { /*ignored*/ }

		// stop any possible write
		try { l_net_out.close(); } catch (Exception e) { /*ignored*/ }

		try { l_mInterface.close(); } catch (Exception e) { /*ignored*/ }
		
		synchronized(this) {
		net_in = null;
		net_out = null;
		mInterface = null;
		}
		
		this.isRunning = false;
		notifyListenersOfStatusChange();
		stopSelf();
	}
	
	static String[] getSystemNameServers_android() {
		ArrayList<String> dns = new ArrayList<String>();
		
		String[] cmd = {"getprop"};
		Process process;
		try {
			process = Runtime.getRuntime().exec(cmd, null, null);
		} catch (IOException e) {
			Log.e(LOG_TAG, "unable to determine system nameservers, could not run getprop");
			return new String[0];
		}
		// should not deadlock since getprop writes few output and ends normally
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Pattern p = Pattern.compile("\\[net.dns[1-9]\\]: \\[(.*)\\]");
			while (true) {
				String line = br.readLine();
				if (line == null) break;
				Matcher m = p.matcher(line);
				if (m.matches()) {
					dns.add(m.group(1));
				}
			}
		} catch (IOException e) {}
		// also closes the process's streams
		process.destroy();
		
		String[] ss= new String[dns.size()];
		dns.toArray(ss);
		return ss;	
	}

	/**
	 * Creates both streams on the tunnel descriptor under the lock, so writeToNetwork and _stop
	 * see a consistent pair. It then loops until read fails or returns a negative count.
	 */
	void readFromNetwork() {
		FileInputStream l_net_in;
        synchronized(this) {
			if (mInterface == null) {
				Log.e(LOG_TAG, "mInterface is null, can't start reading from network");
				return;
			}
			net_in = new FileInputStream(mInterface.getFileDescriptor());
			l_net_in = net_in;
			net_out = new FileOutputStream(mInterface.getFileDescriptor());
        }
		byte[] buffer = new byte[2048];
        int n;
		while (true) {
			try {
				n = l_net_in.read(buffer);
				if (n > 0) {
					processInboundPacket(buffer, n);
					// The int field is divided by a float and truncated, so a burst of traffic
					// shrinks the wait quickly: 500, 100, 20, 4.
					current_wait_time /= WAIT_TIME_ADAPTION_FACTOR_DOWN;
				} else if (n == 0) {
					// Idle growth, starting from 0: raised to 10, waits 10 ms, then 30, 90, 270,
					// and 810 capped to 500.
					if (current_wait_time < MIN_WAIT_TIME) current_wait_time = MIN_WAIT_TIME;
					boolean interrupted = false;
					synchronized(l_net_in) {
						try {
							l_net_in.wait(current_wait_time); //!! normally only interrupted by write to net_out (or stop)
						} catch (InterruptedException e) {
							interrupted = true;
						}
					}
					if (!interrupted) {
						current_wait_time *= WAIT_TIME_ADAPTION_FACTOR_UP;
						if (current_wait_time > MAX_WAIT_TIME) current_wait_time = MAX_WAIT_TIME;
					}
				} else { // n < 0: cannot normally happen, probably because stream not readable anymore due to client stopping service
					return;
				}
			} catch (IOException e) {
				return;
			}
		}
	}
	
	/**
	 * Drops the reply silently when the tunnel is down, meaning either stream reference is null.
	 */
	void writeToNetwork(byte[] data, int offset, int length) {
		FileInputStream l_net_in;
		FileOutputStream l_net_out;
        synchronized(this) {
			l_net_in = net_in;
			l_net_out = net_out;
        }
        if (l_net_in == null || l_net_out == null) {
        	return;
        }
		try {
			l_net_out.write(data, 0, length);
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException writing to network");
		}
		// allow fast reaction after last write
		if (current_wait_time > ON_WRITE_MAX_WAIT_TIME) {
			current_wait_time = ON_WRITE_MAX_WAIT_TIME;
		    synchronized(l_net_in) {
		    	l_net_in.notify();
		    }
		}
	}
	
	/**
	 * Runs on the reader thread for each packet. Packets that are too short, malformed, not UDP to
	 * port 53, or not a parseable DNS request are dropped with no reply.
	 */
	void processInboundPacket(byte[] packet, int plen) {
		if (plen < InboundPacket.IP_HDR_SIZE_WITHOUT_EXTENSIONS) return;
		InboundPacket p = new InboundPacket(this, packet, plen);
		if (!p.valid) return;
		String dstip = p.getDestIP();
		
		// Any destination other than IP_DNS can only come from a blacklist route, so the packet is
		// logged by its address and dropped.
		if (!IP_DNS.equals(dstip)) {
			log(LogBoxLayout.LOGTYPE_BLOCKED, dstip, getResources().getString(R.string.is_blacklisted));
			return;
		}
		InboundUDPDatagram u = new InboundUDPDatagram(p);
		if (!u.valid) return;
		if (u.r_dstport != PORT_DNS) return;
		DNSRequest dr = new DNSRequest(u);
		if (!dr.valid) return;
		
		Log.i(LOG_TAG, dr.q_name);
		
		// Queries with a non-standard opcode are forwarded without any name check.
		if (!dr.isNormalQuery) {
			forwardRequest(dr);
			return;
		}
		
		String fqdn = dr.q_name;
		
		Blacklist.BlacklistRecord record = isOnABlacklist(fqdn);
		if (MATCH_PREFIXED_WWW && (record == null) && !fqdn.startsWith("www.")) {
			record = isOnABlacklist("www." + fqdn);
		}
		if (record != null) {
			Log.d(LOG_TAG, "blacklisted");
			if (record.isAList()) {
				log(LogBoxLayout.LOGTYPE_ON_BLACKLIST, dr.q_name, record.title);
			} else {
				log(LogBoxLayout.LOGTYPE_BLOCKED, dr.q_name, getResources().getString(R.string.is_blacklisted));
			}
			send_REFUSED(dr);
			return;
		}
		
		log(LogBoxLayout.LOGTYPE_PERMITTED, dr.q_name, getResources().getString(R.string.permitted));
		forwardRequest(dr);
	}
	
	Blacklist.BlacklistRecord isOnABlacklist(String fqdn) {
		return blacklist.isOnBlacklist(fqdn);
	}
	
	/**
	 * Servers are used in turn; with two nameservers the index runs 0, 1, 0, 1. The reset check
	 * also covers a list that shrank after a restart.
	 */
	void forwardRequest(DNSRequest r) {
		OutboundRequest or = new OutboundRequest(r);
		OutboundDatagramSocket ods;
		try {
			ods = OutboundDatagramSocket.getSocket();
		} catch (SocketException e) {
			return;
		}
		InetAddress nss; 
		synchronized(this) {
			if (nameservers_ptr >= nameservers.size()) nameservers_ptr = 0;
			nss = nameservers.get(nameservers_ptr++);
		}
		ods.sendRequest(or, nss, PORT_DNS);
	}
	
	/**
	 * Wraps a nameserver's DNS answer for request r in UDP and then IP headers built from the
	 * original packet, and writes it back into the tunnel.
	 */
	void receiveReply(DNSRequest r, byte[] dnsreply, int len) {
		byte[] udpreply = r.u.reply(dnsreply, len);
		byte[] reply = r.u.p.reply(udpreply, udpreply.length, InboundUDPDatagram.PROTO_UDP);
		writeToNetwork(reply, 0, reply.length);
	}
	
	void send_REFUSED(DNSRequest r) {
		byte[] dnsreply = r.reply_REFUSED();
		byte[] udpreply = r.u.reply(dnsreply, dnsreply.length);
		byte[] reply = r.u.p.reply(udpreply, udpreply.length, InboundUDPDatagram.PROTO_UDP);
		writeToNetwork(reply, 0, reply.length);
	}
	
	ArrayList<WeakReference<Listener>> listeners = new ArrayList<WeakReference<Listener>>();
	
	/**
	 * Listeners are held weakly, so a registered listener that is no longer referenced elsewhere
	 * drops out. Removing first keeps each listener in the list at most once.
	 */
	public void addListener(Listener l) {
		synchronized(listeners) {
		removeListener(l);
		WeakReference<Listener> wr = new WeakReference<Listener>(l);
		listeners.add(wr);
		}
	}
	
	/**
	 * Also prunes entries whose referent has been cleared.
	 */
	public void removeListener(Listener l) {
		synchronized(listeners) {
		Iterator<WeakReference<Listener>> i = listeners.iterator();
		while (i.hasNext()) {
			WeakReference<Listener> wr = i.next();
			Listener x = wr.get();
			if ((x == null) || (x == l)) {
				i.remove();
			}
		}
		}
	}
	
	/**
	 * Listeners are called on a new thread, never on the caller's thread.
	 */
	void notifyListenersOfStatusChange() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				_notifyListenersOfStatusChange();
			}
		});
		t.start();
	}
	
	/**
	 * Copies live listeners under the lock, then calls them outside it, so a callback may add or
	 * remove listeners without deadlock or concurrent modification.
	 */
	void _notifyListenersOfStatusChange() {
		ArrayList<Listener> these = new ArrayList<Listener>();
		synchronized(listeners) {
		Iterator<WeakReference<Listener>> i = listeners.iterator();
		while (i.hasNext()) {
			WeakReference<Listener> wr = i.next();
			Listener x = wr.get();
			if (x == null) {
				i.remove();
			} else {
				these.add(x);
			}
		}
		}
		Iterator<Listener> i = these.iterator();
		while (i.hasNext()) {
			Listener l = i.next();
			l.dnsBlockingServiceStatusChange();
		}
	}
	
	/**
	 * Each entry is written from its own new thread, so the calling packet path never waits on the
	 * log.
	 */
	public void log(final int type, final String what, final String text) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				log.log(type, what, text);
			}
		});
		t.start();
	}
	
	void registerBroadcastReceivers() {
		IntentFilter filter;
		filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(br_ConnectivityChanged, filter);
		br_ConnectivityChanged_isRegistered = true;
	}
	
	void unregisterBroadcastReceivers() {
		if (br_ConnectivityChanged_isRegistered) {
			unregisterReceiver(br_ConnectivityChanged);
    		br_ConnectivityChanged_isRegistered = false;
    	}
	}
	
	class BR_ConnectivityChanged extends BroadcastReceiver {

    	public void onReceive(Context context, Intent intent) {
    		noteStateChanged();
    	}
	}
	
	void noteStateChanged() {
		restart();
	}
	
	/**
	 * Skipped when the user has not activated blocking, or when a restart is already running. The
	 * restarting flag is cleared only after _start returns.
	 */
	public void restart() {
		if (!isActivated) {
			Log.d("DNSBlockingService", "restart but is not activated");
			return;
		}
		if (restarting) {
			Log.d("DNSBlockingService", "restart but is already restarting");
			return;
		}
		restarting = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				Log.d("DNSBlockingService", "restarting");
				_stop();
				_start();
				restarting = false;
			}
		});
		t.start();
	}
	
	public void changed() {
		Log.d("DNSBlockingService", "changed");
		restart();
	}

}
