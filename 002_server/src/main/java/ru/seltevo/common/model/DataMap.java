package ru.seltevo.common.model;

import java.util.HashMap;

/**
 * Named values of a reply.
 */
public class DataMap<K, V> extends HashMap<K, V> {
}
