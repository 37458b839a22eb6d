/*
 * Declares no members, so subclasses must still implement every ActivityProvider method.
 */
package com.norrario.framework.daos.provider;

public abstract class ActivityProviderBase implements ActivityProvider {

}
