package components.common.store;

import components.base.locking.ReadWriteLockObject;

/**
 * Hands out the ids of new records of a store; subclasses load the last ids from their store.
 */
public abstract class StoreIdManager extends ReadWriteLockObject {
}
