/*
 * Stores a matrix of BigDecimal values and implements the Matrix operations with exact decimal
 * arithmetic. Each operation returns a new matrix and leaves both operands unchanged. Results
 * start as all-ones matrices of the right size, and then every entry is overwritten. GetZ3Value
 * renders an entry as an SMT-LIB real literal and wraps values that are not positive in a unary
 * minus.
 */
package matrix;

import java.math.BigDecimal;

public class MatrixBigDecimal extends Matrix {
    public BigDecimal[][] Value;

    /**
     * Copies each entry into a fresh array, so later changes to tmp's array do not reach this
     * matrix; tmp must be at least r by c.
     */
    public MatrixBigDecimal(int r, int c, BigDecimal[][] tmp) {
        super(r, c);
        this.Value = new BigDecimal[r][c];
        for (int i = 0; i < r; i++) {
            for (int j = 0; j < c; j++) {
                this.Value[i][j] = tmp[i][j];
            }
        }
    }

    public MatrixBigDecimal(BigDecimal tmp) {
        super(1, 1);
        this.Value = new BigDecimal[1][1];
        this.Value[0][0] = tmp;
    }

    /**
     * Fills every entry with 1.0; the operations below use this only as a sized result whose
     * entries they replace.
     */
    public MatrixBigDecimal(int r, int c) {
        super(r, c);
        this.Value = new BigDecimal[r][c];
        for (int i = 0; i < r; i++) {
            for (int j = 0; j < c; j++) {
                this.Value[i][j] = new BigDecimal("1.0");
            }
        }
    }

    @Override
    public Matrix Add(Matrix tmp) {
        // The shape check runs only when assertions are enabled with -ea.
        assert tmp.Column == this.Column && tmp.Row == this.Row : " The Matrix Add operation is invalid";
        Matrix result = new MatrixBigDecimal(this.Row, this.Column);
        for (int i = 0; i < this.Row; i++) {
            for (int j = 0; j < this.Column; j++) {
                result.SetMatrixValue(i, j, ((BigDecimal) this.GetMatrixValue(i, j)).add((BigDecimal) tmp.GetMatrixValue(i, j)));
            }
        }
        return result;
    }

    @Override
    public Matrix Substract(Matrix tmp) {
        assert tmp.Column == this.Column && tmp.Row == this.Row : " The Matrix Add operation is invalid";
        Matrix result = new MatrixBigDecimal(this.Row, this.Column);
        for (int i = 0; i < this.Row; i++) {
            for (int j = 0; j < this.Column; j++) {
                result.SetMatrixValue(i, j, ((BigDecimal) this.GetMatrixValue(i, j)).subtract(((BigDecimal) tmp.GetMatrixValue(i, j))));
            }
        }
        return result;
    }

    @Override
    public Matrix Multiply(Object tmp) {
        // tmp must be a BigDecimal; each entry is multiplied by it, e.g. 1.0 times 2.5 gives 2.50.
        assert tmp instanceof BigDecimal : "wrong type in matrix multiply";

        Matrix result = new MatrixBigDecimal(this.Row, this.Column);
        for (int i = 0; i < result.Row; i++) {
            for (int j = 0; j < result.Column; j++) {
                BigDecimal tmp2 = (BigDecimal) this.GetMatrixValue(i, j);
                tmp2 = tmp2.multiply((BigDecimal) tmp);
                result.SetMatrixValue(i, j, tmp2);
            }
        }
        return result;
    }

    @Override
    public Matrix Multiply(Matrix tmp) {
        assert this.Column == tmp.Row : "The Matrix Mutiply operaction is invalid!!";

        Matrix result = new MatrixBigDecimal(this.Row, tmp.Column);
        for (int i = 0; i < result.Row; i++) {
            for (int j = 0; j < result.Column; j++) {
                // Each entry is the dot product of row i and column j summed from zero; with an
                // all-ones 3x4 and 4x3 every entry is 4.00.
                BigDecimal change = new BigDecimal("0.0");
                for (int k = 0; k < this.Column; k++) {
                    BigDecimal tmp2 = (BigDecimal) this.GetMatrixValue(i, k);
                    BigDecimal tmp3 = (BigDecimal) tmp.GetMatrixValue(k, j);
                    change = change.add(tmp2.multiply(tmp3));
                }
                result.SetMatrixValue(i, j, change);
            }
        }

        return result;
    }

    @Override
    public Matrix GetTranspositon() {
        Matrix result = new MatrixBigDecimal(this.Column, this.Row);
        for (int i = 0; i < this.Row; i++) {
            for (int j = 0; j < this.Column; j++) {
                // Entry (i, j) moves to (j, i), so a 3x4 matrix gives a 4x3 result.
                result.SetMatrixValue(j, i, this.GetMatrixValue(i, j));
            }
        }
        return result;
    }

    @Override
    public Matrix GetClone() {
        // The copying constructor gives the clone its own array, so SetMatrixValue on either
        // matrix does not affect the other.
        return new MatrixBigDecimal(this.Row, this.Column, this.Value);
    }

    public String toString() {
        String s = "";
        for (int i = 0; i < this.Row; i++) {
            for (int j = 0; j < this.Column; j++) {
                // stripTrailingZeros prints 4.00 as 4, but toString may then use exponent form,
                // e.g. 100 prints as 1E+2.
                s += " " + this.Value[i][j].stripTrailingZeros().toString();
            }
            s += "\r\n";
        }
        return s;
    }

    @Override
    public void SetMatrixValue(int r, int c, Object b) {
        assert b instanceof BigDecimal : "wrong type in set matrix value";
        this.Value[r][c] = (BigDecimal) b;
    }

    @Override
    public Object GetMatrixValue(int i, int j) {
        return this.Value[i][j];
    }

    @Override
    public String GetZ3Value(int i, int j) {
        // toPlainString keeps exponent notation out of the SMT text; -2.50 gives "(- 2.5)", 3.0
        // gives "3", and zero also takes the minus branch as "(- 0)".
        String tmp = this.Value[i][j].abs().stripTrailingZeros().toPlainString();
        return this.Value[i][j].compareTo(BigDecimal.ZERO) > 0 ? tmp : "(- " + tmp + ")";
    }

    /**
     * Builds two 3x4 and one 4x3 matrix of ones and prints them, then their sum, where every entry
     * prints as 2, and their 3x3 product, where every entry prints as 4.
     */
    public static void main(String[] args) {
        Matrix a = new MatrixBigDecimal(3, 4);
        Matrix b = new MatrixBigDecimal(3, 4);
        Matrix c = new MatrixBigDecimal(4, 3);
        System.out.println(a.toString());
        System.out.println(b.toString());
        System.out.println(c.toString());
        System.out.println(a.Add(b));
        System.out.println(a.Multiply(c));
        System.out.println(a.Add(c));
    }
}
