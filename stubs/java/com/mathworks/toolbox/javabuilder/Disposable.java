/*
 * Stand-in for the MATLAB Runtime's Java library, a host that can't be had here (README, "Stand-ins
 * under stubs/"): only what the predictivemodels classes call; it runs no MATLAB code.
 */
package com.mathworks.toolbox.javabuilder;

/** An object that holds runtime resources until it is disposed. */
public interface Disposable
{
    void dispose();
}
