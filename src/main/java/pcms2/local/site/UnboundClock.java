/*
 * Frozen copy of a Clock: status, time and length are read once in the constructor and returned
 * unchanged afterwards, so the copy serializes without the source clock.
 */
package pcms2.local.site;

import java.io.Serializable;

import pcms2.services.site.Clock;

class UnboundClock implements Clock, Serializable {
	public UnboundClock(Clock clock) {
		this.status = clock.getStatus();
		this.time = clock.getTime();
		this.length = clock.getLength();
	}
	public int getStatus() {
		return status;
	}
	public long getTime() {
		return time;
	}
	public long getLength() {
		return length;
	}
	private final int status;
	private final long time;
	private final long length;
}
