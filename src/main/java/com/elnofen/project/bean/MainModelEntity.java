/*
 * Pairs a working ModelEntity with a second reserved one and an editing flag.
 */
package com.elnofen.project.bean;

public class MainModelEntity {
	public ModelEntity entity = new ModelEntity();
	public ModelEntity reserved = new ModelEntity();
	public boolean isOnEdit = false;
}
