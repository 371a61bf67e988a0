package ca.ubc.cs.beta.activeconfigurator.matlab.predictivemodels;

/**
 * Creates a single MCR instance that is shared by all components of this package.
 */
public class predictivemodelsSharedMCRFactory
{

    /**
     * The singleton MCR instance
     */
    private static com.mathworks.toolbox.javabuilder.internal.MWMCR sSharedMCR = null;


    // Add shutdown hook so that MCR is disposed
    static {
        // Registered once when the class loads, so the single shared MCR is disposed when the JVM
        // exits.
        Runtime.getRuntime().addShutdownHook
            (new Thread() {
                    public void run() {
                        // no MCR is left to dispose when creating it failed
                        if (sSharedMCR != null) sSharedMCR.dispose();
                    }
                });
    }

    /** Prevents initialization */
    private predictivemodelsSharedMCRFactory()
    {
    }


    /**
     * Gets a shared MCR instance.  For every call to this function, call dispose on the MWMCR.
     * @return An instance of this MATLAB Compiler Runtime.
     * @throws com.mathworks.toolbox.javabuilder.MWException An error has occurred during the function call.
     */
    public static synchronized com.mathworks.toolbox.javabuilder.internal.MWMCR newInstance() throws com.mathworks.toolbox.javabuilder.MWException
    {
        // The class lock ensures that concurrent first callers create only one MCR.
        if (null == sSharedMCR)
        {
            sSharedMCR = predictivemodelsMCRFactory.newInstance();
        }
        // Every handout is counted, so each caller must call dispose exactly once for each call to
        // newInstance.
        sSharedMCR.use();
        return sSharedMCR;
    }

    /**
     * Gets a shared MCR instance.  For every call to this function, call dispose on the MWMCR.  The mcrOptions will ONLY be applied if no MCR's have been created with this factory
     * @param mcrOptions The component options for the component managed by this instance of the MCR.
     * @return An instance of this MATLAB Compiler Runtime.
     * @throws com.mathworks.toolbox.javabuilder.MWException An error has occurred during the function call.
     */
    public static synchronized com.mathworks.toolbox.javabuilder.internal.MWMCR newInstance(com.mathworks.toolbox.javabuilder.MWComponentOptions mcrOptions) throws com.mathworks.toolbox.javabuilder.MWException
    {
        // mcrOptions take effect only on the call that creates the MCR; later calls get the
        // existing one and their options are ignored.
        if (null == sSharedMCR)
        {
            sSharedMCR = predictivemodelsMCRFactory.newInstance(mcrOptions);
        }
        sSharedMCR.use();
        return sSharedMCR;
    }

}
