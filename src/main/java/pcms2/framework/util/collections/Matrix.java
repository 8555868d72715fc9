package pcms2.framework.util.collections;

import java.util.ArrayList;

/**
 * This class represents a matrix with integral coordinates (rows and columns).
 * Elements present in the matrix can then be retrieved via the
 * {@link #get get} method.
 *
 */
public class Matrix {

    /////////////////////////////////////////////////////////////////////
    //  Data
    /////////////////////////////////////////////////////////////////////

    private final ArrayList rows = new ArrayList();

    /////////////////////////////////////////////////////////////////////
    //  Constructor
    /////////////////////////////////////////////////////////////////////

    /**
     * Creates an empty matrix.
     */
    public Matrix() {
    }

    /////////////////////////////////////////////////////////////////////
    //  Public methods
    /////////////////////////////////////////////////////////////////////

    /**
     * Puts the specified <code>Object</code> to the specified cell of
     * this <code>Matrix</code>.  Matrix size increases if necessary.
     * Overwrite previous value on this place.
     *
     * @param c Column number.
     * @param r Row number.
     * @param o Object to put to Array.
     */
    public void put(int c, int r, Object o) {
        // Every put and get locks on the outer list, so growing a list never overlaps with a read
        // of it.
        synchronized (rows) {
            rows.ensureCapacity(c + 1);
            // The outer list is indexed by c, and each inner list by r. Inner lists grow
            // separately and can differ in length. For example, put(2, 5, x) on an empty matrix
            // creates three inner lists and pads the third to six slots, with x in the last one.
            while (rows.size() <= c) {
                rows.add(new ArrayList());
            }

            ArrayList row = (ArrayList) rows.get(c);
            row.ensureCapacity(r + 1);
            while (row.size() <= r) {
                row.add(null);
            }

            row.set(r, o);
        }
    }


    /**
     * Returns <code>Object</code> on the specified place in this
     * <code>Matrix</code>.
     *
     * @param c Column number.
     * @param r Row number.
     * @return Object at (c, r) of this Matrix.
     */
    public Object get(int c, int r) {
        synchronized (rows) {

            // A cell out of range, including a negative index, reads as null, the same as a stored
            // null. In put, a negative index throws IndexOutOfBoundsException from ArrayList.
            if (c < 0 || rows.size() <= c) return null;

            ArrayList row = (ArrayList) rows.get(c);
            if (r < 0 || row.size() <= r) return null;

            return row.get(r);
        }
    }

}
