package com.elsatia.purge;

/**
 * State shared by the tasks of one purge run; the tasks of this library keep none.
 */
public class PurgeContext {
}
