/*
 * Declares SyncContinuationListener as an empty class with no fields or methods.
 */
package components.server.sync;

public class SyncContinuationListener {
}
