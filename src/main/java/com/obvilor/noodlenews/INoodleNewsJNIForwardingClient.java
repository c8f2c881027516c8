/*
 * Declares no members of its own; it only extends the base client interface.
 */
package com.obvilor.noodlenews;

public interface INoodleNewsJNIForwardingClient extends INoodleNewsBaseClient {
}
