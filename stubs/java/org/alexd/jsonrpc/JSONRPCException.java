/* Stand-in for the org.alexd.jsonrpc JSONRPCException: a JSON-RPC call failed in transport or was answered with an error. */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

	public JSONRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
