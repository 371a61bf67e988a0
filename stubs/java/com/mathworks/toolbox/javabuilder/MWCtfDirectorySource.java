/*
 * Stand-in for the MATLAB Runtime's Java library, a host that can't be had here (README, "Stand-ins
 * under stubs/"): only what the predictivemodels classes call; it runs no MATLAB code.
 */
package com.mathworks.toolbox.javabuilder;

/** The directory a component's CTF archive is loaded from; this stand-in loads no archive. */
public class MWCtfDirectorySource
{
    public MWCtfDirectorySource(String path)
    {
    }
}
