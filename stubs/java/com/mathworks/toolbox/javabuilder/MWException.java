/*
 * Stand-in for the MATLAB Runtime's Java library, a host that can't be had here (README, "Stand-ins
 * under stubs/"): only what the predictivemodels classes call; it runs no MATLAB code.
 */
package com.mathworks.toolbox.javabuilder;

/** The checked exception of the runtime's calls; this stand-in never throws it. */
public class MWException extends Exception
{
}
