/*
 * Drives PredictiveModel's main, both constructors, both model calls and its disposal methods with
 * System.err captured. It then checks the exact reported lines: each call with its input and
 * output counts and arguments, and each release with the uses left.
 */
package ca.ubc.cs.beta.activeconfigurator.matlab.predictivemodels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class PredictiveModelTest
{
  /** main and the model's calls reach the shared runtime with their signatures; disposal gives every use back. */
  @Test
  void callsReachTheSharedRuntimeAndDisposalReleasesIt() throws Exception
  {
    ByteArrayOutputStream reported = new ByteArrayOutputStream();
    PrintStream err = System.err;
    // Autoflush makes each line reach the buffer, and the finally block restores the original
    // stream even when a call throws.
    System.setErr(new PrintStream(reported, true));
    try
    {
      PredictiveModel.main(new String[] { "a", "b", "c" });
      PredictiveModel first = new PredictiveModel();
      new PredictiveModel("ctf");
      assertEquals(1, first.read_model_from_file(1, "m.model").length);
      assertEquals(3, first.modelPredictForJava(3, "x", 2.0, "z").length);
      first.dispose();
      // A repeated dispose of the same object must add no release line beyond those expected
      // below.
      first.dispose();
      PredictiveModel.disposeAllInstances();
    }
    finally
    {
      System.setErr(err);
    }
    String noOutputs = ": no MATLAB code runs here, so no outputs";
    // Lines are compared in call order after the shared prefix is stripped; main's call and its
    // release come before the model's calls.
    assertEquals(List.of(
        "modelPredictForJava (3 in, 3 out) called with [a, b, c]" + noOutputs,
        "one use given back, 1 left",
        "read_model_from_file (1 in, 1 out) called with [m.model]" + noOutputs,
        "modelPredictForJava (3 in, 3 out) called with [x, 2.0, z]" + noOutputs,
        "one use given back, 2 left",
        "one use given back, 1 left"),
      reported.toString().lines().map(line -> line.replace("MATLAB Runtime stand-in (predictivemodels): ", "")).toList());
  }
}
