package main;

import boogieamp.Boogieamp;

import java.util.ArrayList;

import net.NetWork;
import net.NetWorkSMT;

import util.Log;

/**
 * The entrance of our work.
 * <p/>
 * <p>The input Boogie file is translated into an SMT-lib file, which is used to build the program
 * information. A network is then refined with counterexamples found by Z3 until the property is
 * proven or Z3 cannot decide.</p>
 */
public class Main {
    /**
     * The main function of our work. TABOL takes Boogie file (the extension is .bpl) as the input,
     * and TABOL outputs the result state: TABOL_TRUE, TABOL_UNKNOWN or TABOL_ERROR. TABOL_TRUE indicates
     * the program is correct, TABOL_UNKNOWN means TABOL cannot decide the correctness of the program, and
     * TABOL_ERROR means a step of the run failed.
     *
     * @param args the arguments of our main function. We only take the first one as the name of the input
     *             Boogie file and other arguments are ignored.
     */
    public static void main(String[] args) {
        // Only args[0] is read; with no argument the run stops before any directory or file is
        // created.
        if (args.length < 1) {
            System.out.println("TABOL_ERROR");
            return;
        }
        // The Z3 query files below are written under output/, so the directory must exist first;
        // any failure here ends the run with TABOL_ERROR.
        if (!Util.NewDirectory("output/")) {
            System.out.println("TABOL_ERROR");
            return;
        }
        if (!Util.NewDirectory("tools/")) {
            System.out.println("TABOL_ERROR");
            return;
        }
        /**
         * Invoke Boogie to generate the corresponding SMT-lib file named Util.BOOGIE_FILE_NAME.
         */
        String fileName = args[0];
        Util.InvokeBoogieFile(fileName, Util.SOURCE_FILE_PATH + Util.BOOGIE_FILE_NAME);
        // PROGRAM_STATE is checked after every external step; any value but PROGRAM_STATE_SAFE
        // means that step failed and ends the run with TABOL_ERROR.
        if (Util.PROGRAM_STATE != Util.PROGRAM_STATE_SAFE) {
            System.out.println("TABOL_ERROR");
            return;
        }
        /**
         * Read the program information from the generated SMT-lib file.
         */
        Boogieamp program = new Boogieamp(Util.SOURCE_FILE_PATH + Util.BOOGIE_FILE_NAME, "main");
        if (Util.PROGRAM_STATE != Util.PROGRAM_STATE_SAFE) {
            System.out.println("TABOL_ERROR");
            return;
        }
        program.GenerateRequiedInformationOfProgram(Util.ARRAY_NAME_IN_Z3_FILE, Util.BODY_NAME_IN_Z3_FILE);
        /**
         * Init the network.
         */
        int[] numberOfNode = new int[]{program.variables.size(), 1, 1};
        NetWork nt = new NetWorkSMT(numberOfNode, program.variables, Util.NETWORK_NAME_IN_Z3_FILE, Util.ARRAY_NAME_IN_Z3_FILE);
        /**
         * Get Counterexample
         */
        String countexp_Condition = "";
        ArrayList[] counterexample;

        // countexp_str and OptimalCondition are passed back into their own update each round, so
        // each round starts from what the previous round returned; OptimalCondition starts at 0.0.
        String countexp_str = "";
        String OptimalCondition = "0.0";
        while (true) {
            /**
             * Use the current network to generate the Z3 file for getting a counterexample (CE).
             */
            Util.GenerateZ3File(countexp_Condition, program, nt, "output/GetCounterexample.smt2");
            Log.info("Running Z3 File to Get Counterexample");
            counterexample = Util.InvokeZ3ForSMTGetCounterexample("output/GetCounterexample.smt2", "600000");
            // Z3_STATE is read only after the run itself succeeded. UNSAT means no counterexample
            // and the property is proven, UNKNOWN or TIMEOUT mean undecided, and any other value is
            // treated as a counterexample found.
            if (Util.PROGRAM_STATE != Util.PROGRAM_STATE_SAFE) {
                System.out.println("TABOL_ERROR");
                return;
            }
            /**
             * No CE was found, the current network proves the property and the program is correct.
             */
            if (Util.Z3_STATE == Util.Z3_GETCOUNTEREXAMPLE_UNSAT) {
                System.out.println("TABOL_TRUE");
                return;
            }
            /**
             * Z3 did not give a CE, TABOL cannot decide the program.
             */
            if (Util.Z3_STATE == Util.Z3_GETCOUNTEREXAMPLE_TIMEOUT) {
                System.out.println("TABOL_UNKNOWN");
                return;
            }
            if (Util.Z3_STATE == Util.Z3_GETCOUNTEREXAMPLE_UNKNOWN) {
                System.out.println("TABOL_UNKNOWN");
                return;
            }
            Log.info("Got Counterexample");
            /**
             * Use the counter example to generate the I/O pair of the network and put the I/O pair into the SMT file.
             * The network need get these I/O pairs to update the network.
             */
            countexp_str = nt.UpdateCounterExampleForCoefficient(countexp_str,  counterexample);
            OptimalCondition = nt.UpdateOptimalCOndition(OptimalCondition, counterexample);
            Util.GenerateZ3FileForCoefficient("output/GetCoefficient.smt2", nt, countexp_str, OptimalCondition);
            Log.info("Running Z3 File to Get Coefficient");
            ArrayList<?> values = Util.InvokeZ3ForCoefficient("output/GetCoefficient.smt2", "600000");
            if (Util.PROGRAM_STATE != Util.PROGRAM_STATE_SAFE) {
                System.out.println("TABOL_ERROR");
                return;
            }
            Log.info("Got Coefficient");
            // For the coefficient query, UNSAT, UNKNOWN and TIMEOUT end as undecided; any other state
            // applies the new coefficients and the loop repeats. The loop has no round limit and
            // ends only through these returns.
            if (Util.Z3_STATE == Util.Z3_GETCOEFFICIENT_UNSAT) {
                System.out.println("TABOL_UNKNOWN");
                return;
            }
            if (Util.Z3_STATE == Util.Z3_GETCOEFFICIENT_TIMEOUT) {
                System.out.println("TABOL_UNKNOWN");
                return;
            }
            if (Util.Z3_STATE == Util.Z3_GETCOEFFICIENT_UNKNOWN) {
                System.out.println("TABOL_UNKNOWN");
                return;
            }
            nt.UpdateCoefficient(values);
        }
    }
}
