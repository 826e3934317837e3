package net.welnetix.core.v1.commons.model;

import java.io.Serializable;

/**
 * Consulta sobre las notificaciones (WHERE, sus parametros y el orden) que se pasa entre
 * pantallas como extra Serializable. Los valores sin fijar quedan a null: un filtro vacio
 * devuelve todas las notificaciones.
 */
public class NotificationFilter implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;
	
	public String getSelection() {
		return selection;
	}
	public void setSelection(String selection) {
		this.selection = selection;
	}
	public String[] getSelectionArgs() {
		return selectionArgs;
	}
	public void setSelectionArgs(String[] selectionArgs) {
		this.selectionArgs = selectionArgs;
	}
	public String getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
}
