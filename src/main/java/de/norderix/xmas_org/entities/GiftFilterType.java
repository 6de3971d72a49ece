/*
 * Filter choices for gift lists: none, one of the four states, or by whether a person is assigned.
 */
package de.norderix.xmas_org.entities;

public enum GiftFilterType {
	NoFilter, Ideas, Ordered, Bought, Wrapped, Assigned, NotAssigned
}
