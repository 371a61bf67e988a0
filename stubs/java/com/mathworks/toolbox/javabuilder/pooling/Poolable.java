/*
 * Stand-in for the MATLAB Runtime's Java library, a host that can't be had here (README, "Stand-ins
 * under stubs/"): only what the predictivemodels classes call; it runs no MATLAB code.
 */
package com.mathworks.toolbox.javabuilder.pooling;

/** Marks a component interface whose instances can be pooled and called remotely. */
public interface Poolable
{
}
