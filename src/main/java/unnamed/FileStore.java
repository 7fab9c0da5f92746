package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The phone's files through JSR-75. Paths are as the browser builds them: "c/", "c/docs/",
 * "c/docs/a.bin"; folder names end in '/'.
 */
public class FileStore {

    /**
     * Root names as JSR-75 gives them, e.g. "c/".
     */
    public static String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    /**
     * Any IOException gives an empty list, so a folder that can't be opened looks empty. Folder
     * names end in '/'.
     */
    public static String[] listDirectory(String path, boolean includeHidden) {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ);
            return toArray(fc.list("*", includeHidden));
        } catch (IOException e) {
            return new String[0];
        } finally {
            close(fc);
        }
    }

    /**
     * Throws a RuntimeException where the file can't be read, so an assignment of the result
     * leaves the old data in place.
     */
    public static byte[] readFile(String path) {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ);
            // The whole file is read into memory; its size has to fit in an int.
            byte[] bytes = new byte[(int) fc.fileSize()];
            DataInputStream in = fc.openDataInputStream();
            in.readFully(bytes);
            in.close();
            return bytes;
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e.getMessage());
        } finally {
            close(fc);
        }
    }

    public static boolean fileExists(String path) {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ);
            // Opening a path that doesn't exist succeeds in JSR-75; exists() then answers false.
            return fc.exists();
        } catch (IOException e) {
            return false;
        } finally {
            close(fc);
        }
    }

    /**
     * Returns false where the file is missing or can't be deleted.
     */
    public static boolean deleteFile(String path) {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ_WRITE);
            fc.delete();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(fc);
        }
    }

    /**
     * Creates the file with these bytes; an existing file is not overwritten (the callers delete it
     * first where they mean to replace it).
     */
    public static boolean writeFile(String path, byte[] bytes) {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ_WRITE);
            // create() throws where the file exists, which turns into false here; this is why
            // callers delete first.
            fc.create();
            OutputStream out = fc.openOutputStream();
            out.write(bytes);
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(fc);
        }
    }

    private static FileConnection open(String path, int mode) throws IOException {
        return (FileConnection) Connector.open("file:///" + path, mode);
    }

    /**
     * Errors on close are dropped, so a result already reached still stands.
     */
    private static void close(FileConnection fc) {
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (IOException e) {
        }
    }

    private static String[] toArray(Enumeration names) {
        Vector v = new Vector();
        while (names.hasMoreElements()) {
            v.addElement(names.nextElement());
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
