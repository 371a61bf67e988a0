/*
 * Stand-in for the MATLAB Runtime's Java library, a host that can't be had here (README, "Stand-ins
 * under stubs/"): only what the predictivemodels classes call; it runs no MATLAB code.
 */
package com.mathworks.toolbox.javabuilder;

/** Options a component's runtime is created with; this stand-in loads no archive and keeps none. */
public class MWComponentOptions
{
    public MWComponentOptions(MWCtfExtractLocation extractLocation, MWCtfDirectorySource directorySource)
    {
    }
}
