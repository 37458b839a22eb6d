/*
 * An empty class with no fields or methods; it holds no state.
 */
package com.norrario.framework.utils;

public class BaseCache {
}
