/*
 * Stand-in for the MATLAB Runtime's Java library, a host that can't be had here (README, "Stand-ins
 * under stubs/"): only what the predictivemodels classes call; it runs no MATLAB code.
 */
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.Disposable;

/** Base of a generated component class: holds one use of the component's runtime. */
public class MWComponentInstance<T> implements Disposable
{
    protected MWMCR fMCR;

    public MWComponentInstance(MWMCR mcr)
    {
        fMCR = mcr;
    }

    /** Gives the use of the runtime back once; the instance can no longer be called. */
    public synchronized void dispose()
    {
        if (fMCR != null)
        {
            fMCR.dispose();
            fMCR = null;
        }
    }
}
