/*
 * Represents a matrix whose entries are SMT-LIB expression strings. The Matrix operations
 * therefore build symbolic prefix terms such as (+ a b) instead of computing numbers. Each
 * operation returns a new matrix whose entries nest the operands' strings unchanged and
 * unsimplified. GetZ3Value returns an entry as stored.
 */
package matrix;

public class MatrixZ3Value extends Matrix {
    public String[][] Value;

    /**
     * Copies the entry references into a new array; tmp must be at least r by c.
     */
    public MatrixZ3Value(int r, int c, String[][] tmp) {
        super(r,c);
        this.Value=new String[r][c];
        for(int i=0;i<r;i++){
            for(int j=0;j<c;j++){
                this.Value[i][j]=tmp[i][j];
            }
        }
    }

    public MatrixZ3Value(String tmp){
        super(1,1);
        this.Value=new String[1][1];
        this.Value[0][0]=tmp;
    }
    /**
     * Fills entries with random integer strings from 0 to 99; the operations use this only as a
     * sized result and overwrite every entry.
     */
    public MatrixZ3Value(int r, int c){
        super(r,c);
        this.Value=new String[r][c];
        for(int i=0;i<r;i++){
            for(int j=0;j<c;j++){
                this.Value[i][j]="" + (int)(Math.random() * 100);
            }
        }
    }
    @Override
    public Matrix Add(Matrix tmp) {
        assert tmp.Column==this.Column && tmp.Row==this.Row : " The Matrix Add operation is invalid";

        Matrix result=new MatrixZ3Value(this.Row,this.Column);

        for(int i=0;i<this.Row;i++){
            for(int j=0;j<this.Column;j++){
                // Each operand string is inserted as it stands, e.g. entries a and b give "(+ a
                // b)".
                result.SetMatrixValue(i,j,"(+ " + this.GetMatrixValue(i,j)+" "+tmp.GetMatrixValue(i,j) + ")");
            }
        }

        return result;
    }

    @Override
    public Matrix Substract(Matrix tmp) {
        assert tmp.Column==this.Column && tmp.Row==this.Row : " The Matrix Add operation is invalid";

        Matrix result=new MatrixZ3Value(this.Row,this.Column);

        for(int i=0;i<this.Row;i++){
            for(int j=0;j<this.Column;j++){
                result.SetMatrixValue(i,j,"(- " + this.GetMatrixValue(i,j)+" "+tmp.GetMatrixValue(i,j) + ")");
            }
        }

        return result;
    }

    @Override
    public Matrix Multiply(Object tmp) {
        assert tmp instanceof String : "wrong type in matrix multiply";

        Matrix result=new MatrixZ3Value(this.Row,this.Column);
        for(int i=0;i<result.Row;i++){
            for(int j=0;j<result.Column;j++){
                // tmp must be a String holding an SMT term, e.g. entry x times "2" gives "(* x
                // 2)".
                result.SetMatrixValue(i,j,"(* " + this.GetMatrixValue(i,j)+" "+tmp + ")");
            }
        }

        return result;
    }

    @Override
    public Matrix Multiply(Matrix tmp) {
        assert this.Column == tmp.Row : "The Matrix Mutiply operaction is invalid!!" ;

        Matrix result=new MatrixZ3Value(this.Row,tmp.Column);
        for(int i=0;i<result.Row;i++){
            for(int j=0;j<result.Column;j++){
                // Builds the dot product as a left-nested sum starting at 0.0; a row (a b) times a
                // column (c d) gives "(+ (+ 0.0 (* a c)) (* b d))", so term length grows with the
                // inner dimension.
                String change="0.0";
                for(int k=0;k<this.Column;k++){
                    Object tmp2=this.GetMatrixValue(i,k);
                    Object tmp3=tmp.GetMatrixValue(k,j);
                    change="(+ " + change+ " " + "(* " + tmp2 + " " + tmp3 + "))";
                }
                result.SetMatrixValue(i,j,change);
            }
        }
        return result;
    }

    @Override
    public Matrix GetTranspositon() {
        Matrix result=new MatrixZ3Value(this.Column,this.Row);
        for(int i=0;i<this.Row;i++){
            for(int j=0;j<this.Column;j++){
                // Only references move, e.g. the string at (0, 2) becomes the entry at (2, 0).
                result.SetMatrixValue(j,i,this.GetMatrixValue(i,j));
            }
        }
        return result;
    }

    @Override
    public Matrix GetClone() {
        // The clone gets its own array through the copying constructor, so later SetMatrixValue
        // calls on one matrix leave the other unchanged.
        return new MatrixZ3Value(this.Row,this.Column,this.Value);
    }
    public String toString(){
        String s="";
        for(int i=0;i<this.Row;i++){
            for(int j=0;j<this.Column;j++){
                // Entries are printed as stored, each after a space, with CRLF after each row.
                s+=" "+this.Value[i][j];
            }
            s+="\r\n";
        }
        return s;
    }
    public void SetMatrixValue(int i,int j,Object tmp){
        assert tmp instanceof String : "wrong type in set matrix value";
        this.Value[i][j]=(String) tmp;
    }

    @Override
    public Object GetMatrixValue(int i, int j) {
        return this.Value[i][j];
    }

    @Override
    public String GetZ3Value(int i, int j) {
        return this.Value[i][j];
    }

    /**
     * Prints two random 3x4 matrices and one random 4x3 matrix, then the symbolic sum of the first
     * two and the 3x3 symbolic product built from their strings.
     */
    public static void main(String[] args) {
        Matrix a=new MatrixZ3Value(3,4);
        Matrix b=new MatrixZ3Value(3,4);
        Matrix c=new MatrixZ3Value(4,3);
        System.out.println(a.toString());
        System.out.println(b.toString());
        System.out.println(c.toString());
        System.out.println(a.Add(b));
        System.out.println(a.Multiply(c));
        System.out.println(a.Add(c));
    }

}
