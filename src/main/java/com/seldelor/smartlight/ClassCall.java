/*
 * Common type of the command classes, each implementing getData for speech results.
 */
package com.seldelor.smartlight;

public abstract class ClassCall {
    public abstract void getData();
}
