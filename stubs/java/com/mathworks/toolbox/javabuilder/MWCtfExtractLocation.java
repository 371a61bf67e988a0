/*
 * Stand-in for the MATLAB Runtime's Java library, a host that can't be had here (README, "Stand-ins
 * under stubs/"): only what the predictivemodels classes call; it runs no MATLAB code.
 */
package com.mathworks.toolbox.javabuilder;

/** Where a component's CTF archive is extracted; this stand-in loads no archive. */
public class MWCtfExtractLocation
{
    public MWCtfExtractLocation(String path)
    {
    }
}
