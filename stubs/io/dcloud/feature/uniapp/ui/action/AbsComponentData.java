// Stand-in for the uni-app runtime: the page's data for one component.
package io.dcloud.feature.uniapp.ui.action;

/**
 * Empty here; the uni-app class carries the component's attributes and styles.
 */
public abstract class AbsComponentData {
}
