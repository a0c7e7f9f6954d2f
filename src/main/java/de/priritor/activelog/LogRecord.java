/*
 * Holds one log entry with its creation time and a key from a shared atomic counter, so keys stay
 * distinct across threads.
 */
package de.priritor.activelog;

import java.util.concurrent.atomic.AtomicInteger;

public class LogRecord {

	protected final static int IDRANGE_START = 0x2e0000;
	protected final static int IDRANGE_END = 0x2effff;
	protected final static AtomicInteger idgen = new AtomicInteger(IDRANGE_START);
	
	public final int type;
	public final String what;
	public final String text;
	public final long when = System.currentTimeMillis();
	public final int key;
	volatile int count;

	public LogRecord(int type, String what, String text) {
		this.type = type;
		this.what = what;
		this.text = text;
		this.key = idgen.getAndIncrement();
		this.count = 1;
	}

	/**
	 * Compares only type, what and text, ignoring time and key; a null text equals only a null
	 * text.
	 */
	public boolean equals(LogRecord other) {
		return (this.type == other.type) && (this.what.equals(other.what))
				&& ((this.text == null) ? (other.text == null) : (this.text
						.equals(other.text)));
	}

}
