/*
 * Stand-in for the MATLAB Runtime's Java library, a host that can't be had here (README, "Stand-ins
 * under stubs/"): only what the predictivemodels classes call; it runs no MATLAB code.
 */
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.MWComponentOptions;

/**
 * One component's runtime, counted by use: it is created holding its creator's use, use() adds
 * one, each dispose() gives one back, and at none it shuts down. Every call that reaches it is
 * reported on System.err; no MATLAB code runs, so outputs stay empty (null).
 */
public class MWMCR
{
    private final String fComponentName;
    private int fUses = 1;

    public MWMCR(String componentName, MWComponentOptions options)
    {
        fComponentName = componentName;
    }

    public synchronized void use()
    {
        fUses++;
    }

    public synchronized void dispose()
    {
        fUses--;
        report("one use given back, " + fUses + " left" + (fUses == 0 ? ": runtime shut down" : ""));
    }

    /** Runs the function as a program with the command-line strings as its inputs. */
    public void runMain(MWFunctionSignature signature, String[] args)
    {
        called(signature, java.util.Arrays.asList(args));
    }

    /** Calls the function with the inputs in rhs; its outputs would go into lhs. */
    public void invoke(java.util.List lhs, java.util.List rhs, MWFunctionSignature signature)
        throws com.mathworks.toolbox.javabuilder.MWException
    {
        called(signature, rhs);
    }

    /** The inputs of a call as the list invoke takes. */
    public static java.util.List getRhsCompat(Object[] rhs, MWFunctionSignature signature)
    {
        return java.util.Arrays.asList(rhs);
    }

    private void called(MWFunctionSignature signature, java.util.List<?> rhs)
    {
        report(signature.name + " (" + signature.nargin + " in, " + signature.nargout + " out) called with "
               + rhs + ": no MATLAB code runs here, so no outputs");
    }

    private void report(String message)
    {
        System.err.println("MATLAB Runtime stand-in (" + fComponentName + "): " + message);
    }
}
