package net.welnetix.core.v1.commons.model;

import net.welnetix.core.v1.commons.customcontrols.IWallPost;

/**
 * Clase que contiene el mensaje a publicar en Twitter.
 */
public class TwitterWallPost implements IWallPost 
{
	/**
	 * The tweet text is fixed and does not depend on any state.
	 */
	public TwitterWallPost()
	{ }
	
	public String getTweetMessage() {
		return "Perfect my bro !!!!";
	}

}
