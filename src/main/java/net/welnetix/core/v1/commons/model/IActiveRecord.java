package net.welnetix.core.v1.commons.model;

/**
 * Contract for objects that persist themselves: save() returns a row id, update() and delete()
 * report whether a row was affected.
 */
public interface IActiveRecord 
{
	/**
	 * Guarda el registro.
	 */
	public long save();
	
	/**
	 * Recupera el registro.
	 */
	public Object read();
	
	/**
	 * Actualiza el registro.
	 */
	public boolean update();
	
	/**
	 * Elimina el registro.
	 */
	public boolean delete();
	
}
