package net.welnetix.core.v1.commons.customcontrols;

/**
 * Marker interface for content that can be shared on a social network.
 */
public interface IWallPost {}
