package net.welnetix.core.v1.commons.model;

import java.util.ArrayList;

/**
 * Grupo del menu de categorias: nombre, icono (id de drawable) y los textos de sus hijos.
 */
public class Parent
{
	private String name;
	private int image;
	private ArrayList<String> arrayChildren;
	
	public String getName() {
		return name;
	}
	public int getImage() {
		return image;
	}
	public ArrayList<String> getArrayChildren() {
		return arrayChildren;
	}
}
