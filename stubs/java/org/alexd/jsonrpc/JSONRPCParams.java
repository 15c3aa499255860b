/* Stand-in for the org.alexd.jsonrpc JSONRPCParams: only its Versions enum is used, and only VERSION_2. */
package org.alexd.jsonrpc;

public final class JSONRPCParams {

	private JSONRPCParams() {
	}

	/**
	 * The library's enum also has VERSION_1.
	 */
	public enum Versions {
		VERSION_2
	}
}
