/*
 * Thrown from dialog callbacks to leave a nested Looper.loop call.
 */
package com.elnofen.project.printer;

//退出循环异常
public class EQuitLoop extends RuntimeException {
	public static int id;
}
