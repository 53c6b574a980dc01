/*
 * Keeps a set of listener objects, some held strongly and some through WeakReference so they can
 * still be garbage collected. Every public method is synchronized on the instance, and the add and
 * remove methods return this so calls can be chained. Strong entries are matched with equals and
 * weak ones by identity. toArray lists strong entries first, then live weak ones, and drops
 * cleared weak references as it goes.
 */
package com.brinotra.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 事件管理，支持强/弱引用
 */
public class EventHandler {
	
	/**
	 * Compares by identity, so a cleared reference never matches a live object; only synchronized
	 * methods call this.
	 */
	private int indexOfWeakRef(Object obj) {
		if(weakRefs != null){
			for (int i = 0, li = weakRefs.size(); i < li; i++)
				if(((WeakReference<?>)weakRefs.get(i)).get() == obj)
					return i;
		}
		return -1;
	}
	
	ArrayList weakRefs = null;
	ArrayList strongRefs = null;
	
	/**
	 * 添加强引用，会阻止垃圾回收，因此匿名回调事件不要用。
	 * @param obj
	 * @return
	 */
	public synchronized EventHandler addStrongRef(Object obj) {
		if(strongRefs == null)
			strongRefs = new ArrayList();
		if(!strongRefs.contains(obj))
			strongRefs.add(obj);
		return this;
	}
	
	/**
	 * 添加弱引用
	 * @param obj
	 * @return
	 */
	public synchronized EventHandler addWeakRef(Object obj) {
		if(indexOfWeakRef(obj) < 0){
			if(weakRefs == null)
				weakRefs = new ArrayList();
			weakRefs.add(new WeakReference<Object>(obj));
		}
		return this;
	}

	/**
	 * 检查是否有引用
	 * @param obj
	 * @return
	 */
	public synchronized boolean contains(Object obj) {
		return ((strongRefs == null ? false : strongRefs.contains(obj)) || (indexOfWeakRef(obj) >= 0));
	}

	/**
	 * 删除引用
	 * @param obj
	 * @return
	 */
	public synchronized EventHandler remove(Object obj) {
		// An object found in the strong list is removed only from there; the weak list is searched
		// only when the strong removal fails.
		if(strongRefs == null || !strongRefs.remove(obj)){
			int i = indexOfWeakRef(obj);
			if(i >= 0){
				weakRefs.remove(i);
			}
		}
		return this;
	}

	/**
	 * 获得引用次数
	 * @return
	 */
	public synchronized int size() {
		// Cleared weak references still count here until toArray prunes them.
		int cnt = 0;
		if(strongRefs != null)
			cnt += strongRefs.size();
		if(weakRefs != null)
			cnt += weakRefs.size();
		return cnt;
	}
	
	/**
	 * 获得引用对象列表，顺序: strong refs, weak refs. 如果调用此方法会删除无效的引用
	 * 
	 * @param array
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public synchronized Object[] toArray(Object[] array){
		int size = size();
		// With nothing stored, the caller's array comes back with its first slot nulled, as
		// Collection.toArray does when there is room.
		if(size == 0){
			if(array.length > 0)
				array[0] = null;
		}else
		if(weakRefs == null){
			array = strongRefs.toArray(array);
		}else{
			ArrayList objects = new ArrayList(size);
			if(strongRefs != null){
				for (Object o : strongRefs) {
					objects.add(o);
				}
			}
			ArrayList nullRefs = new ArrayList(size);
			for (int i = 0, li = weakRefs.size(); i < li; i++) {
				Object obj = ((WeakReference<?>)weakRefs.get(i)).get();
				if(obj == null){
					nullRefs.add(i);
				}else{
					objects.add(obj);
				}
			}
			// 从后往前按下标删除失效的弱引用
			for (int i = nullRefs.size(); i-- > 0;){
				weakRefs.remove(((Integer) nullRefs.get(i)).intValue());
			}
			array = objects.toArray(array);
		}
		return array;
	}
}
