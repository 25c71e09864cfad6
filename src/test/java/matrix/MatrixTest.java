/*
 * Checks the two Matrix kinds on the same operations. MatrixBigDecimal computes exact decimals,
 * and MatrixZ3Value builds z3 prefix text. Results are compared through toString.
 */
package matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

public class MatrixTest {
	static Matrix Decimals(int rows, String... values) {
		// Values fill the cells row by row, so the column count is values.length / rows.
		BigDecimal[][] cells = new BigDecimal[rows][values.length / rows];
		for (int i = 0; i < values.length; i++)
			cells[i / cells[0].length][i % cells[0].length] = new BigDecimal(values[i]);
		return new MatrixBigDecimal(rows, cells[0].length, cells);
	}

	@Test
	void bigDecimalOperationsAreExact() {
		Matrix a = Decimals(2, "1", "2", "3", "4", "5", "6");
		assertEquals(Decimals(3, "1", "4", "2", "5", "3", "6").toString(), a.GetTranspositon().toString());
		// For a = [[1,2,3],[4,5,6]], a times its transpose is 1+4+9 = 14, 4+10+18 = 32 and
		// 16+25+36 = 77.
		assertEquals(Decimals(2, "14", "32", "32", "77").toString(), a.Multiply(a.GetTranspositon()).toString());
		assertEquals(Decimals(2, "2", "4", "6", "8", "10", "12").toString(), a.Add(a).toString());
		// The expected result is a with one subtracted from every cell, so new MatrixBigDecimal(2,
		// 3) must hold ones.
		assertEquals(Decimals(2, "0", "1", "2", "3", "4", "5").toString(), a.Substract(new MatrixBigDecimal(2, 3)).toString());
		assertEquals(Decimals(2, "-0.5", "-1", "-1.5", "-2", "-2.5", "-3").toString(), a.Multiply(new BigDecimal("-0.5")).toString());
		Matrix z3 = Decimals(1, "-2.50", "100", "0.25");
		// -2.50 must come out as (- 2.5), with the sign in z3 form and the trailing zero dropped.
		assertEquals("(- 2.5) 100 0.25", z3.GetZ3Value(0, 0) + " " + z3.GetZ3Value(0, 1) + " " + z3.GetZ3Value(0, 2));
	}

	@Test
	void z3ValueOperationsBuildPrefixText() {
		Matrix row = new MatrixZ3Value(1, 2, new String[][]{{"a", "b"}});
		Matrix column = new MatrixZ3Value(2, 1, new String[][]{{"c"}, {"d"}});
		// The product starts its sum at 0.0 and nests one (+ ...) for each term. toString puts a
		// space before each cell and ends each row with \r\n.
		assertEquals("(+ (+ 0.0 (* a c)) (* b d))", row.Multiply(column).GetZ3Value(0, 0));
		assertEquals(" (+ a c) (+ b d)\r\n", row.Add(column.GetTranspositon()).toString());
		assertEquals(" (- a c) (- b d)\r\n", row.Substract(column.GetTranspositon()).toString());
		assertEquals(" (* a 2) (* b 2)\r\n", row.Multiply("2").toString());
		assertEquals(" c d\r\n", column.GetTranspositon().toString());
	}
}
