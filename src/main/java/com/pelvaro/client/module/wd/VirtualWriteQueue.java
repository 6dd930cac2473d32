/*
 * Holds pending virtual-channel writes and acknowledgements as a first-in, first-out list in a
 * growable array, read at head and appended at tail. Callers read getHeadItem, call
 * incrementPosition to drop that item, and call compact to reclaim the slots before head.
 * High-priority items are inserted ahead of ordinary ones. Every public method except the
 * constructor synchronizes on the queue, and isEmpty checks that count equals tail minus head.
 */
package com.pelvaro.client.module.wd;

public class VirtualWriteQueue {
	private static final int INITIAL_CAPACITY = 5;
	private static final int INCREMENT_CAPACITY = 5;
	private volatile int count = 0;
	private volatile int head = 0;
	private volatile int tail = 0;

	private VirtualQueueItem[] items = new VirtualQueueItem[INITIAL_CAPACITY];

	public synchronized boolean hasXmcgDataToWrite() {
		for (int i = head; i < tail; ++i) {
			if (items[i] instanceof VirtualWriteItem && ((VirtualWriteItem) items[i]).getChannel() == 0x13)
				return true;
		}
		return false;
	}

	public synchronized void addWrite(int channel, byte[] data, int offset, int length) {
		VirtualWriteItem item = new VirtualWriteItem(channel, data, offset, length);
		this.count++;
		// Grows by five slots once the next free index would pass the end: with length 5, head 2
		// and count now 4, 4 + 2 = 6 > 5, so the array becomes length 10.
		if (this.count + this.head > this.items.length) {
			this.items = grow(this.items, INCREMENT_CAPACITY);

		}
		this.items[tail] = item;
		this.tail++;
	}

	public synchronized void addHighPriorityItem(VirtualQueueItem item) {
		if (!item.highPriority)
			item.highPriority = true;
		int p = head + count;
		int i;
		// skip past the high priority items already queued
		for (i = head; (i < p) && items[i].highPriority; ++i)
			;
		count++;
		if (this.count + this.head > this.items.length)
			items = grow(items, INCREMENT_CAPACITY);
		// Shifts the items from i onward one slot right, so the new item lands after the existing
		// high-priority run but before every ordinary item.
		System.arraycopy(items, i, items, i + 1, count + head - i - 1);
		items[i] = item;
		tail++;
	}

	public synchronized void addAck(int channel, int bytes2ack) {
		VirtualAckItem item = new VirtualAckItem(channel, bytes2ack);
		this.count++;
		if (this.count + this.head > this.items.length) {
			this.items = grow(this.items, INCREMENT_CAPACITY);
		}
		this.items[tail] = item;
		this.tail++;
	}

	private VirtualQueueItem[] grow(VirtualQueueItem[] src, int increment) {
		int l = src.length;
		VirtualQueueItem[] dest = new VirtualQueueItem[l + increment];
		System.arraycopy(src, 0, dest, 0, l);
		return dest;
	}

	public synchronized VirtualQueueItem getHeadItem() {
		return ((count > 0) ? items[head] : null);
	}

	public synchronized void incrementPosition() {
		if (count < 0)
			throw new IllegalStateException("Count shouldn't be negative");
		else if (count == 0)
			return;
		else {
			if (head < tail)
				head++;
			count--;
		}
	}

	public synchronized void compact() {
		if (head == 0)
			return;
		if (count > 0) {
			// Copies the pending items to the start of a new array with five spare slots, so head
			// can restart at 0.
			VirtualQueueItem[] newItems = new VirtualQueueItem[count + INITIAL_CAPACITY];
			System.arraycopy(this.items, head, newItems, 0, count);
			this.items = newItems;

		}
		head = 0;
		tail = count;
	}

	public synchronized boolean isEmpty() {
		if ( (tail - head) != count)
			throw new IllegalStateException("Head/Tail and Count status mismatch:\nhead=" + head +", tail="+tail+", count="+count);
		return count == 0;
	}
}
