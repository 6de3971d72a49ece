/*
 * Filter choices for person lists, based on the per-year checked flag.
 */
package de.norderix.xmas_org.entities;

public enum PersonFilterType {
	NoFilter, Checked, Unchecked
}
