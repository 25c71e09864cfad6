/*
 * Runs a counterexample-guided loop over a C file. It first reads the file's variables through
 * CPA, then builds a Loop that carries either a network or an LP model solved by glpsol. Each
 * round runs CPA on the rewritten copy_ file. A counterexample either trains the network and
 * regenerates the copy, or adds a constraint, re-solves the LP and replaces the assertion, until
 * Util.STATE is set after a CPA run.
 */
package main;

import boogie.controlflow.CfgVariable;

import java.util.ArrayList;
import java.util.Map;

import loop.Loop;

public class main_2 {
    /**
     * Offset passed to UpdateCoefficient on every LP round; nothing in this class changes it from
     * 0.0.
     */
    public static double new_delt = 0.0;

    public static void main(String[] args) {
        /**
         read the variables in the program
         */
        Util.SetProperties();
        // CPA runs on the unmodified C file before its variables are read; every later run checks
        // the copy_ file instead.
        Util.InvokeCPA(Util.SOURCE_FILE_PATH + Util.C_FILE_NAME);
        Map<String, String> var = Util.GetVariables();
        ArrayList<CfgVariable> orderOfVariables = new ArrayList<CfgVariable>();
        // The input order follows the key iteration order of var, and every variable becomes one
        // input of the network.
        for (String name : var.keySet())
            orderOfVariables.add(new CfgVariable(name));

        /**
         * The network structure for all loops.
         * Here, we assume all variables are used for all loops.
         *
         */
        int[] numberOfNode = new int[]{var.size(), 2, 2, 1};

        Loop l;
        if (Util.USE_NETWORK)
            l = new Loop(1, var, orderOfVariables, 3, numberOfNode, Util.SOURCE_FILE_PATH, Util.C_FILE_NAME);
        else {
            // The LP file is written by the constructor, so its folder must exist first.
            Util.NewDirectory(Util.GLPK_WORK_PATH);
            l = new Loop(1, var, 2, Util.SOURCE_FILE_PATH, Util.C_FILE_NAME);
            l.UseNetwork = false;
        }
        System.out.println(var);
        // Assertions are inserted once before the loop, and in the network case the copy_ file is
        // written, so the first CPA call in the loop has a file to check.
        l.Insert_Assert_Code();
        if (l.UseNetwork)
            l.nt.GenerateC_FileOfNetwork(Util.SOURCE_FILE_PATH, "copy_" + Util.C_FILE_NAME);
        while (true) {
            // Util.STATE after this call decides whether to stop; otherwise the counterexample of
            // this run is read below.
            Util.InvokeCPA(Util.SOURCE_FILE_PATH + "copy_" + Util.C_FILE_NAME);
            if (Util.STATE) {
                System.out.println("invoke is over");
                break;
            }
            Map<String, String> coex = Util.GetCounterExample();
            if (l.UseNetwork) {
                // Network case: train on the counterexample, then rewrite the assertions and
                // regenerate copy_ so the next CPA run sees the updated network.
                l.nt.trainByLastCounterExample(coex, l.indexOfLoop);
                l.Insert_Assert_Code();
                l.nt.GenerateC_FileOfNetwork(Util.SOURCE_FILE_PATH, "copy_" + Util.C_FILE_NAME);
            } else {
                l.InsertNewCondition(coex);
                // LP case: the new condition is already in the problem file when glpsol solves it
                // into the result file that GetCoefficient reads.
                Util.Invoke("glpsol -m " + Util.GLPK_WORK_PATH + Util.GLPK_PROBLEM_FILE + " -o " + Util.GLPK_WORK_PATH + Util.GLPK_RESULT_FILE);
                Map<String, Double> new_coefficient = Util.GetCoefficient();
                l.UpdateCoefficient(new_coefficient, new_delt);
                l.ReplaceAssertion();
                continue;
            }


        }

    }
}
