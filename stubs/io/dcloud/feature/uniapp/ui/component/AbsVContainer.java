// Stand-in for the uni-app runtime: the container component that a component sits in.
package io.dcloud.feature.uniapp.ui.component;

/**
 * Empty here; the uni-app container holds and manages child components.
 */
public abstract class AbsVContainer {
}
