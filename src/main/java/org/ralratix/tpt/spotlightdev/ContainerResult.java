package org.ralratix.tpt.spotlightdev;

/**
 * One container of a track and trace reply; ContainerListActivity declares it and keeps the
 * values in its own lists.
 */
public class ContainerResult {
}
