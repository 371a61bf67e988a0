package ca.ubc.cs.beta.activeconfigurator.matlab.predictivemodels;

/**
 * Creates the MCR instance of this package's component, which runs the MATLAB functions
 * read_model_from_file and modelPredictForJava.
 */
class predictivemodelsMCRFactory
{
    /** The component's name, as the MCR knows it */
    private static final String sComponentName = "predictivemodels";

    /** Prevents initialization */
    private predictivemodelsMCRFactory()
    {
    }

    /**
     * Creates an MCR instance with the default component options.
     * @return A new instance of this MATLAB Compiler Runtime.
     * @throws com.mathworks.toolbox.javabuilder.MWException An error has occurred during the function call.
     */
    static com.mathworks.toolbox.javabuilder.internal.MWMCR newInstance() throws com.mathworks.toolbox.javabuilder.MWException
    {
        return newInstance(null);
    }

    /**
     * Creates an MCR instance with the given component options.
     * @param mcrOptions The component options, or null for the defaults.
     * @return A new instance of this MATLAB Compiler Runtime.
     * @throws com.mathworks.toolbox.javabuilder.MWException An error has occurred during the function call.
     */
    static com.mathworks.toolbox.javabuilder.internal.MWMCR newInstance(com.mathworks.toolbox.javabuilder.MWComponentOptions mcrOptions) throws com.mathworks.toolbox.javabuilder.MWException
    {
        return new com.mathworks.toolbox.javabuilder.internal.MWMCR(sComponentName, mcrOptions);
    }
}
