package argo.agent.common.util;

/**
 * The hash by which the Manager knows this node (of -Dnode.uuid). It is the same function as
 * argo.common.util.HashUtil, which the counters use for the same text.
 */
public class HashUtil {

	public static int hash(String text) {
		return argo.common.util.HashUtil.hash(text);
	}
}
