package pcms2.local.server;

/**
 * The wire format is Java serialization inside a single zip entry named "entry" at best
 * compression. Both ends must use this class. fromByteArray reads only the first entry and ignores
 * its name. If there is no entry, reading the stream header fails with an IOException.
 */
public class Communicator {
    /**
     * Name for the zip entry.
     */
    private static final String ZIP_ENTRY_NAME = "entry";

    /**
     * Classes that may be read back: the protocol's own types and the
     * collections and values they hold; any other class is rejected.
     */
    private static final java.io.ObjectInputFilter FILTER =
            java.io.ObjectInputFilter.Config.createFilter("pcms2.**;java.lang.*;java.util.*;!*");

    /**
     * Convert stream of bytes into one object with standard
     * read method. The byte stream is expected to hold a single
     * zip entry containing the serialized object, as written by
     * {@link #toByteArray toByteArray}; a class outside {@link #FILTER}
     * fails with java.io.InvalidClassException.
     *
     * @param byteArray Byte array from which the result is to
     *                  be read and converted.
     * @return Object converted from byte array.
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    public static Object fromByteArray(byte[] byteArray)
            throws java.io.IOException, java.lang.ClassNotFoundException {
        // create input stream from the input array of bytes
        java.io.ByteArrayInputStream is =
                new java.io.ByteArrayInputStream(byteArray);
        // create zip input stream from input stream
        java.util.zip.ZipInputStream zis =
                new java.util.zip.ZipInputStream(is);
        // open wrapped stream

        zis.getNextEntry();

        // create object input stream around zip input stream
        java.io.ObjectInputStream ois =
                new java.io.ObjectInputStream(zis);
        // The filter must be set before readObject, because ObjectInputStream refuses a filter
        // once reading has begun. The first matching pattern decides. "pcms2.**" includes
        // subpackages, "java.util.*" covers only that package and not java.util.zip or
        // java.util.concurrent, and "!*" rejects the rest.
        ois.setObjectInputFilter(FILTER);
        // read object from stream
        Object result = ois.readObject();
        // close zip entry
        zis.closeEntry(); // can throw ZipException
        // close stream
        ois.close();
        // return the resulting object
        return result;
    }

    /**
     * Convert object to the array of bytes using the default
     * write method of this object. The result is compressed
     * into a single zip entry with the best compression level.
     *
     * @param o Object to be converted.
     * @return Byte array containing object converted by this
     *         method.
     * @throws java.io.IOException
     */
    public static byte[] toByteArray(Object o)
            throws java.io.IOException {
        // create output stream for resulting array
        java.io.ByteArrayOutputStream os =
                new java.io.ByteArrayOutputStream();
        // create zip output stream around the ByteArrayOuputStream
        java.util.zip.ZipOutputStream zos =
                new java.util.zip.ZipOutputStream(os);
        // set compression level
        zos.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
        // open wrapped stream
        zos.putNextEntry(new java.util.zip.ZipEntry(ZIP_ENTRY_NAME)); // can throw ZipException
        // create object output stream around zip output stream

        java.io.ObjectOutputStream oos =
                new java.io.ObjectOutputStream(zos);
        // write object to stream
        oos.writeObject(o);

        // finish compressing stream
        zos.closeEntry();
        // close stream
        oos.close();
        // convert backing ByteArrayOutputStream into byte array
        return os.toByteArray();
    }   // toByteArray
}       // class Communicator
