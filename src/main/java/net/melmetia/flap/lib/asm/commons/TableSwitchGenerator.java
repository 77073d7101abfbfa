/*
 * Callbacks that generate each keyed switch case and the default case.
 */
package net.melmetia.flap.lib.asm.commons;

import net.melmetia.flap.lib.asm.Label;

public interface TableSwitchGenerator {
	
	void generateCase(int key, Label end);
	
	void generateDefault();
}
