/*
 * Stand-in for the MATLAB Runtime's Java library, a host that can't be had here (README, "Stand-ins
 * under stubs/"): only what the predictivemodels classes call; it runs no MATLAB code.
 */
package com.mathworks.toolbox.javabuilder.internal;

/** Name and argument counts of one MATLAB function of a component. */
public class MWFunctionSignature
{
    final int nargout;
    final String name;
    final int nargin;

    public MWFunctionSignature(int nargout, boolean varargout, String name, int nargin, boolean varargin)
    {
        this.nargout = nargout;
        this.name = name;
        this.nargin = nargin;
    }
}
