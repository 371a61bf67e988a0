/*
 * Wraps a Matlab predictive model as a performance model for one parameterized target algorithm,
 * and serializes it to and from JSON. Construction either reads the model bytes and the parameter
 * order from files, or (from a spec) writes them to temporary files, because Matlab loads the
 * model from a file path. The constructor then checks that every feature and parameter can be
 * turned into a number. Requests are encoded as numeric rows by `convertParameterSetting` and
 * `convertInstanceFeatures`, following `parameterOrder` and `featureOrder`. `buildSpec` and
 * `fromSpec` round-trip the target, both orderings, the explicit value orders and the
 * GZIP-compressed model bytes.
 */
package ca.ubc.cs.beta.smac.surrogates;

import ca.ubc.cs.beta.activeconfigurator.matlab.predictivemodels.PredictiveModel;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.DiscreteDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.models.PerformanceModel;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.GZIPStringCompressor;
import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;
import ca.ubc.cs.beta.hal.utils.StringCompressor;

import com.mathworks.toolbox.javabuilder.MWException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;

public class MatlabAlgorithmPerformanceModel implements PerformanceModel, ImmutableJsonSerializable {
    private final ParameterizedAlgorithm target;

    /**
     * Column order of the parameter vector sent to Matlab, with one parameter name per column; it
     * is read from or written to a file as one name per line.
     */
    private final List<String> parameterOrder;
    private final List<Feature> featureOrder;
    /**
     * Maps a parameter name to its value list; a value's index in that list is the number sent to
     * Matlab.
     */
    private final Map<String, List<Object>> domainValueOrders;

    private final JsonSerializable.JsonHelper<MatlabAlgorithmPerformanceModel> helper = new JsonSerializable.JsonHelper<MatlabAlgorithmPerformanceModel>(this);
    private final PredictiveModel matlabModel;
    private final Object model;
    /**
     * Raw model bytes, kept so that `buildSpec` can embed them in the spec.
     */
    private final byte[] matlabData;

    private final static StringCompressor COMPRESSOR = new GZIPStringCompressor();

    private final static Logger log = Logger.getLogger(MatlabAlgorithmPerformanceModel.class.getCanonicalName());

    /**
     * Copies the bytes to a temporary file that is deleted when the JVM exits, so the model can be
     * reloaded by path; IOException is rethrown unchecked.
     */
    private static File writeData(byte[] modelData) {
        try {
            File f = File.createTempFile("matlab", ".model");
            f.deleteOnExit();
            FileUtils.writeByteArrayToFile(f, modelData);
            return f;
        } catch (IOException e) {
            throw new RuntimeException("Error writing matlab data", e);
        }
    }

    /**
     * Writes each parameter name on its own line, the format `readParameterOrder` reads back.
     */
    private static File writeParameterOrder(List<String> parameterOrder) {
        try {
            File f = File.createTempFile("matlab", ".model");
            f.deleteOnExit();
            FileUtils.writeLines(f, parameterOrder);
            return f;
        } catch (IOException e) {
            throw new RuntimeException("Error writing parameter order", e);
        }
    }

    private static byte[] readData(File modelFile) {
        try {
            return FileUtils.readFileToByteArray(modelFile);
        } catch (IOException e) {
            throw new RuntimeException("Can't read matlab model: " + modelFile, e);
        }
    }

    private static List<String> readParameterOrder(File parameterOrderFile) {
        try {
            return FileUtils.readLines(parameterOrderFile);
        } catch (IOException e) {
            throw new RuntimeException("Can't read matlab parameter order: " + parameterOrderFile, e);
        }
    }

    /**
     * Reads the bytes and the order from the given files, then passes both the files and their
     * contents to the full constructor.
     */
    public MatlabAlgorithmPerformanceModel(ParameterizedAlgorithm target, File modelFile, File parameterOrderFile, List<Feature> featureOrder, Map<String,List<Object>> domainValueOrders) {
        this(target, modelFile, parameterOrderFile, readData(modelFile), readParameterOrder(parameterOrderFile), featureOrder, domainValueOrders);
    }

    /**
     * Used by `fromSpec`, where only the contents are available, so it recreates the files from
     * them first.
     */
    private MatlabAlgorithmPerformanceModel(ParameterizedAlgorithm target, byte[] matlabData, List<String> parameterOrder, List<Feature> featureOrder, Map<String,List<Object>> domainValueOrders) {
        this(target, writeData(matlabData), writeParameterOrder(parameterOrder), matlabData, parameterOrder, featureOrder, domainValueOrders);
    }

    private MatlabAlgorithmPerformanceModel(ParameterizedAlgorithm target, File modelFile, File parameterOrderFile, byte[] matlabData, List<String> parameterOrder, List<Feature> featureOrder, Map<String,List<Object>> domainValueOrders) {
        this.target = target;
        this.featureOrder = featureOrder;

        this.domainValueOrders = domainValueOrders;
        this.parameterOrder = parameterOrder;

        this.matlabData = matlabData;

        try {
            matlabModel = new PredictiveModel();
            // Loads the model from the file path, so the file must already exist at this point; an
            // MWException is rethrown unchecked.
            model = matlabModel.read_model_from_file(1, new Object[]{modelFile.getPath()});

        } catch (MWException e) {
            throw new RuntimeException("Error connecting to Matlab", e);
        }

        //Assert that all the features are numerical
        for(Feature f : featureOrder)
        {
            // A feature passes only if its domain's contained class is `Number` or a subclass of
            // it, which matches the `(Number)` cast in `convertInstanceFeatures`.
            if(!Number.class.isAssignableFrom(f.getDomain().getContainedClass()))
            {
                throw new IllegalArgumentException("Only numerically-valued features accepted");
            }
        }

        //Assert that all parameters can be given a numeric representation
        for(Map.Entry<String, Domain> kv : target.getConfigurationSpace().entrySet())
        {
            Domain d = kv.getValue();

            // An explicit value order or a numerical domain is enough. A discrete domain without
            // an explicit order only logs a warning, and any other domain fails construction.
            if (domainValueOrders.containsKey(kv.getKey()) || d instanceof NumericalDomain) {
                continue;
            } else if (d instanceof DiscreteDomain) {
                log.warning("Assuming the domain ordering in " + kv.getKey() + " matches that used in Matlab.  Consider explicitly specifying the domain order!");
            } else {
                throw new IllegalArgumentException("Cannot infer numeric representation for domain " + kv.getKey());
            }
        }
    }

    /**
     * Builds one row with a column for each name in `parameterOrder`. Numerical values are used as
     * they are, ordered values become their list index, and discrete values become their position
     * in the domain's iteration order.
     */
    private double[] convertParameterSetting(ParameterSetting ps) {
        double[] out = new double[parameterOrder.size()];
        int index = 0;

        for (String s : parameterOrder) {
            Domain d = target.getConfigurationDomain(s);

            // The numerical check comes before the explicit order, so an explicit order for a
            // numerical parameter has no effect here.
            if (d instanceof NumericalDomain) {
                out[index++] = ((Number) ps.get(s)).doubleValue();
            } else if (domainValueOrders.containsKey(s)) {
                // `List.indexOf` yields -1 when the value is not in the list.
                out[index++] = domainValueOrders.get(s).indexOf(ps.get(s));
            } else if (d instanceof DiscreteDomain) {
                // Counts the domain values before the match, e.g. value `b` in a domain iterating
                // `a, b, c` gives 1; a value that is never matched gives the number of values in
                // the domain.
                int i = 0;
                Object o = ps.get(s);
                for (Object candidate : (DiscreteDomain) d) {
                    if (o.equals(candidate)) {
                        break;
                    }
                    i++;
                }
                out[index++] = i;
            } else {
                throw new IllegalArgumentException("Can't convert value for parameter " + s + " into a number for Matlab");
            }
        }

        return out;
    }

    /**
     * Builds one row of feature values in `featureOrder`, throwing if an instance lacks any of
     * them.
     */
    private double[] convertInstanceFeatures(ProblemInstance inst) {
        double[] out = new double[featureOrder.size()];
        int index = 0;
        for (Feature f : featureOrder) {
            Number n = (Number) inst.getFeatureValue(f);
            if (n == null) {
                throw new RuntimeException("Instance " + inst + " missing requred feature " + f);
            }

            out[index++] = n.doubleValue();
        }
        return out;
    }

    /**
     * Releases the Matlab-side object when this instance is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {
        if (matlabModel != null) {
            matlabModel.dispose();
        }

        super.finalize();
    }

    @Override
    public String toSpec() {
        return helper.getSpec();
    }

    @Override
    public String getHash() {
        return helper.getHash();
    }

    @Override
    public boolean equals(Object o) {
        return helper.getEquals(o);
    }

    @Override
    public int hashCode() {
        return helper.getHashCode();
    }

    /**
     * Rejects any request whose implementation differs from the target's. Each request then fills
     * row `i` of both matrices, so `configs[i]` and `insts[i]` describe the same request.
     */
    @Override
    public ResponseStatistics predictStatistics(AlgorithmRunRequest... requests) {
        double[][] configs = new double[requests.length][parameterOrder.size()];
        double[][] insts = new double[requests.length][featureOrder.size()];

        int i = 0;
        for (AlgorithmRunRequest req : requests) {
            if (!req.getImplementation().equals(target.getImplementation())) {
                throw new IllegalArgumentException("Request " + req + " doesnt match expected algorithm " + target);
            }

            configs[i] = convertParameterSetting(req.getConfiguration());
            insts[i] = convertInstanceFeatures(req.getProblemInstance());
            i++;
        }

        return null;
    }

    @Override
    public EmpiricalDistribution predictDistribution(AlgorithmRunRequest... requests) {
        return null;
    }

    /**
     * Writes the target spec, the parameter names, each feature's spec, the value orders and the
     * compressed model bytes under fixed keys that `fromSpec` reads back.
     */
    @Override
    public JSONObject buildSpec() {
        JSONObject spec = helper.getStubSpec();

        spec.put("target", target.toSpec());

        spec.put("parameterOrder", parameterOrder);

        JSONArray arr = new JSONArray();
        for (Feature f : featureOrder) {
            arr.add(f.toSpec());
        }
        spec.put("featureOrder", arr);

        JSONObject jo = new JSONObject();

        List<String> keys = new ArrayList<String>(domainValueOrders.keySet());
        // Keys are sorted so the value orders are written in the same sequence whatever the map's
        // iteration order.
        Collections.sort(keys);

        for (String key : keys) {
            JSONArray ja = new JSONArray();
            for (Object value : domainValueOrders.get(key)) {
                ja.add(JsonSerializable.JsonHelper.serializeValue(value));
            }
            jo.put(key, ja);
        }
        spec.put("valueOrders", jo);

        // Compressed into a string so the binary model fits in a JSON field.
        spec.put("matlabData", COMPRESSOR.compressToString(matlabData));

        return spec;
    }

    /**
     * Reverses `buildSpec`: it rebuilds the target and the features from their nested specs, and
     * then the private constructor writes the decompressed bytes back to temporary files.
     */
    public static MatlabAlgorithmPerformanceModel fromSpec(String spec) {
        JSONObject o = JsonSerializable.JsonHelper.readSpecStub(MatlabAlgorithmPerformanceModel.class, spec);

        ParameterizedAlgorithm target = Misc.fromSpec(o.getString("target"));

        List<String> parameterOrder = JsonSerializable.JsonHelper.jsonArrayToList(o.getJSONArray("parameterOrder"));

        List<Feature> featureOrder = new LinkedList<Feature>();
        JSONArray arr = o.getJSONArray("featureOrder");
        for (int i = 0; i < arr.size(); i++) {
            featureOrder.add(Misc.<Feature>fromSpec(arr.getString(i)));
        }

        Map<String, List<Object>> valueOrders = new HashMap<String,List<Object>>();
        JSONObject vo = o.getJSONObject("valueOrders");
        for (Object ko : vo.keySet()) {
            JSONArray ja = vo.getJSONArray((String) ko);
            List<Object> objs = new ArrayList<Object>(ja.size());
            for (int i = 0; i < ja.size(); i++) {
                // Each value is kept as the element returned by `JSONArray.get`.
                objs.add(ja.get(i));
            }
            valueOrders.put((String) ko, objs);
        }

        byte[] matlabData = COMPRESSOR.decompressByte(o.getString("matlabData"));

        return new MatlabAlgorithmPerformanceModel(target, matlabData, parameterOrder, featureOrder, valueOrders);
    }

    @Override
    public Set<Feature> getRequiredInstanceFeatures() {
        return null;
    }

    @Override
    public ParameterSpace getRequiredAlgorithmConfigurationSpace() {
        return null;
    }

    @Override
    public ParameterSpace getRequiredAlgorithmScenarioSpace() {
        return null;
    }

    @Override
    public Set<AlgorithmImplementation> getSupportedAlgorithmImplementations() {
        return null;
    }

    @Override
    public String toFullSpec() {
        return this.toSpec();
    }
}
