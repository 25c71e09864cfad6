package matrix;

/**
 * The abstract base for matrices.
 */
public abstract class Matrix {
    /**
     * Row and Column are public, but subclasses size their element storage from them at
     * construction; changing them later does not resize that storage.
     */
    public int Row;
	public int Column;

    /**
     * Only records the shape; each subclass allocates and fills its own elements.
     */
    public Matrix(int r, int c){
    	this.Row=r;
    	this.Column=c;
	}
	/** Matrix Plus.
	 * @param tmp Another matrix.
	 * @return The result matrix.
	 */
	public abstract Matrix Add(Matrix tmp);

    /**
     * Matrix Substraction.
     *
     * @param b Another matrix.
     * @return The result matrix.
     */
    public abstract Matrix Substract(Matrix b);
	/** Multiplication of matrix and an object.
	 * @param tmp Object.
	 * @return The result matrix.
	 */
	public abstract Matrix Multiply(Object tmp);

	/** Multiplication of two matrices.
	 * @param tmp Another matrix.
	 * @return The result matrix.
	 */
	public abstract Matrix Multiply(Matrix tmp);

	/** Get the Transposition of the matrix.
	 * @return The result matrix.
	 */
	public abstract Matrix GetTranspositon();

	/** Clone current matrix.
	 * @return The new matrix which is the same to current matrix.
	 */
	public abstract Matrix GetClone();

    /**
     * set the value of the matrix.
     *
     * @param r the row index
     * @param c the column
     * @param b the value to set
     */
    public abstract void SetMatrixValue(int r, int c, Object b);

	/** Get the value of the matrix.
	 * @param i The Row index.
	 * @param j The Column index.
	 * @return The value of the elements. In MatrixZ3Value the value is a string, and in MatrixBigDecimal it is a BigDecimal.
	 */
	public abstract Object GetMatrixValue(int i, int j);

	/**
	 * Get the Z3 string format.
	 * @param i Row index.
	 * @param j Column index.
	 * @return The value.
	 */
	public abstract String GetZ3Value(int i,int j);
}
