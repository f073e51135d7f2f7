package argo.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * A map that keeps insertion order and enumerates its keys in that order.
 */
public class LinkedMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public Enumeration<K> keys() {
		return Collections.enumeration(keySet());
	}
}
