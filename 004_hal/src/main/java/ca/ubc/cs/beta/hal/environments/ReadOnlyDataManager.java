package ca.ubc.cs.beta.hal.environments;

/**
 * Read access to the data store of the lab. Ids of stored records are given out per data
 * manager.
 */
public interface ReadOnlyDataManager {
}
