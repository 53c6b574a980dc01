/*
 * Holds listeners of type T in two lists, one with strong and one with weak references, so weakly
 * added listeners can be garbage-collected without being removed. Every public method synchronizes
 * on the handler. toArray snapshots strong listeners first, then live weak ones, and prunes weak
 * entries whose referents were collected. Until that pruning, size() still counts cleared entries.
 */
package com.brarebex.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EventHandler<T> {
	ArrayList<WeakReference<T>> mWeakList = null;
	ArrayList<T> mStrongList = null;

	private ArrayList<WeakReference<T>> getOrCreateWeakList() {
		if (mWeakList == null)
			mWeakList = new ArrayList<WeakReference<T>>();
		return mWeakList;
	}

	private ArrayList<T> getOrCreateStrongList() {
		if (mStrongList == null)
			mStrongList = new ArrayList<T>();
		return mStrongList;
	}

	/**
	 * Matches by identity (==), unlike the strong list, which uses equals. Returns -1 when the
	 * weak list was never created or has no match.
	 */
	private int indexOfWeakRef(T listener) {
		if (mWeakList != null) {
			for (int i = 0; i < mWeakList.size(); i++) {
				WeakReference<T> ref = mWeakList.get(i);
				T obj = ref.get();
				if (obj == listener)
					return i;
			}
			return -1;
		} else
			return -1;
	}

	public synchronized boolean contains(T listener) {
		return (mStrongList != null && mStrongList.contains(listener))
				|| indexOfWeakRef(listener) >= 0;
	}

	/**
	 * Duplicates are rejected only within each list, so one listener can sit in both lists and
	 * appear twice in toArray.
	 */
	public synchronized EventHandler<T> addStrongRef(T listener) {
		ArrayList<T> list = getOrCreateStrongList();
		if (!list.contains(listener))
			list.add(listener);
		return EventHandler.this;
	}

	public synchronized EventHandler<T> addWeakRef(T listener) {
		int idx = indexOfWeakRef(listener);
		if (idx < 0) {
			ArrayList<WeakReference<T>> list = getOrCreateWeakList();
			list.add(new WeakReference<T>(listener));
		}
		return EventHandler.this;
	}

	/**
	 * The weak list is searched only when the listener was not in the strong list, so a listener
	 * in both needs two calls.
	 */
	public synchronized EventHandler<T> remove(T listener) {
		if (mStrongList == null || !mStrongList.remove(listener)) {
			int idx = indexOfWeakRef(listener);
			if (idx >= 0)
				mWeakList.remove(idx);
		}
		return EventHandler.this;
	}

	/**
	 * With no listeners, contents is returned with element 0 set to null when it has room.
	 * Otherwise the list's toArray fills contents or allocates a larger array.
	 */
	public synchronized T[] toArray(T[] contents) {
		T[] arr;
		int n = size();
		if (n == 0) {
			if (contents.length > 0)
				contents[0] = null;
			arr = contents;
		} else {
			if (mWeakList != null) {
				ArrayList<T> list = new ArrayList<T>(n);
				if (mStrongList != null)
					for (T o : mStrongList)
						list.add(o);
				ArrayList<Integer> toRemoves = new ArrayList<Integer>(n);
				for (int i = 0; i < mWeakList.size(); i++) {
					WeakReference<T> ref = mWeakList.get(i);
					T obj = ref.get();
					if (obj == null) {
						toRemoves.add(i);
					} else
						list.add(obj);
				}
				// drop collected references, highest index first
				for (int i = toRemoves.size(); i-- > 0;)
					mWeakList.remove((int) toRemoves.get(i));
				arr = list.toArray(contents);
			} else {
				arr = mStrongList.toArray(contents);
			}
		}
		return arr;
	}

	public synchronized int size() {
		int n = 0;
		if (mStrongList != null)
			n += mStrongList.size();
		if (mWeakList != null)
			n += mWeakList.size();
		return n;
	}
}
