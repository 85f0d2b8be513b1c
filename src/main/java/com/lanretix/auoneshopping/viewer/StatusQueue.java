/*
 * Buffers items across threads: add appends under the list's lock, and poll returns a copy of
 * everything queued and clears the list within the same lock.
 */
package com.lanretix.auoneshopping.viewer;

import java.util.LinkedList;
import java.util.List;

public class StatusQueue<E> {
	List<E> list = new LinkedList<E>();

	public void add(E e) {
		synchronized (list) {
			list.add(e);
		}
	}

	public List<E> poll() {
		synchronized (list) {
			List<E> ret = new LinkedList<E>(list);
			list.clear();
			return ret;
		}
	}

}
