package com.norrario.framework.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * <b>CacheUtils es la clase que permite crear i borrar la carpeta de cache.</b>
 */
@SuppressWarnings("ALL")
public class CacheUtils {

    /**
     * Set by createUserCache and cleared by deleteUserCache, and shared by every caller. While it
     * is null, reads return "", null or an empty list, and writes and existsFileInCache throw.
     */
    private static File userFolder;

    /**
     * Lee los datos del fichero que se encuentra en el cach?. Antes de
     * utilizar este m?todo, hay que llamar a createUserCache
     *
     * @param hashcode fichero del cach?.
     * @return Cadena con los datos.
     */
    public static synchronized String readFileFromCache(String hashcode) {
        String data = "";
        if (userFolder == null) {
            Log.v("NorraRio", "No cache was created for this user...please call createUserCache");
            return "";
        }
        // hashcode is used as a file name under the user folder, exactly as given.
        File tempFile = new File(userFolder.getAbsolutePath() + "/" + hashcode);
        if (!tempFile.exists()) return "";
        try {
            InputStream inStream = new FileInputStream(tempFile);
            byte[] buf = new byte[1024];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int len;

            // The loop ends when read returns 0 or -1.
            while (true) {
                len = inStream.read(buf);
                if (len > 0) os.write(buf, 0, len);
                else break;
            }
            inStream.close();
            os.close();
            // Decoded as UTF-8 to match writeFileInCache(String, String). data is set only after
            // the whole file is read, so any exception returns "".
            data = os.toString("UTF-8");
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Lee los datos del fichero que se encuentra en el cach?. Antes de
     * utilizar este m?todo, hay que llamar a createUserCache
     *
     * @param hashcode fichero del cach?.
     * @return Array de bytes con los datos.
     */
    public static synchronized byte[] readFileBytesFromCache(String hashcode) {
        byte[] data = null;
        if (userFolder == null) {
            Log.v("NorraRio", "No cache was created for this user...please call createUserCache");
            return null;
        }
        File tempFile = new File(userFolder.getAbsolutePath() + "/" + hashcode);
        if (!tempFile.exists()) return null;
        try {
            InputStream inStream = new FileInputStream(tempFile);
            byte[] buf = new byte[1024];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int len;

            while (true) {
                len = inStream.read(buf);
                if (len > 0) os.write(buf, 0, len);
                else break;
            }
            inStream.close();
            os.close();
            // Any exception during the read returns null.
            data = os.toByteArray();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Almacena los datos del fichero en el cach?. Antes de utilizar este
     * m?todo, hay que llamar a createUserCache
     *
     * @param hashcode         fichero del cach?.
     * @param data Cadena con los datos.
     */
    public static synchronized boolean writeFileInCache(String hashcode, String data) throws Exception {
        if (userFolder == null)
            throw new Exception("No cache was created for this user...please call createUserCache");
        boolean success = false;
        File tempFile = new File(userFolder.getAbsolutePath() + "/" + hashcode);
        if (!tempFile.exists()) tempFile.createNewFile();
        // FileOutputStream truncates an existing file, so each write replaces the previous content
        // instead of appending.
        OutputStream outStream = new FileOutputStream(tempFile);
        byte[] buf = new byte[1024];
        try {
            // Encoded as UTF-8 so that readFileFromCache decodes the same text.
            InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));
            int len;
            while (true) {
                len = is.read(buf);
                if (len > 0) outStream.write(buf, 0, len);
                else break;
            }
            outStream.close();
            is.close();
            // Only an UnsupportedEncodingException yields false. Other I/O errors reach the
            // caller.
            return true;
        } catch (UnsupportedEncodingException e) {
        }
        return success;
    }

    /**
     * Almacena los datos del fichero en el cach?. Antes de utilizar este
     * m?todo, hay que llamar a createUserCache
     *
     * @param hashcode         fichero del cach?.
     * @param data Array de bytes con los datos.
     */
    public static synchronized boolean writeFileInCache(String hashcode, byte[] data) throws Exception {
        if (userFolder == null)
            throw new Exception("No cache was created for this user...please call createUserCache");
        boolean success = false;
        File tempFile = new File(userFolder.getAbsolutePath() + "/" + hashcode);
        if (!tempFile.exists()) tempFile.createNewFile();
        OutputStream outStream = new FileOutputStream(tempFile);
        byte[] buf = new byte[1024];
        try {
            InputStream is = new ByteArrayInputStream(data);
            int len;
            while (true) {
                len = is.read(buf);
                if (len > 0) outStream.write(buf, 0, len);
                else break;
            }
            outStream.close();
            is.close();
            // True once every byte is written. I/O errors reach the caller.
            return true;
        } catch (UnsupportedEncodingException e) {
        }
        return success;
    }

    /**
     * Lee los datos del fichero que se encuentra en el cach?. Antes de
     * utilizar este m?todo, hay que llamar a createUserCache
     *
     * @param hashcode fichero del cach?.
     * @return Array con los datos.
     */
    @SuppressWarnings({"rawtypes"})
    public static synchronized ArrayList readArrayFromCache(String hashcode) {
        ArrayList data = new ArrayList();
        if (userFolder == null) {
            Log.v("NorraRio", "No cache was created for this user...please call createUserCache");
            return data;
        }

        File tempFile = new File(userFolder.getAbsolutePath() + "/" + hashcode);
        if (!tempFile.exists()) return data;
        try {
            FileInputStream fis = new FileInputStream(tempFile);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                try {
                    // The file must hold a serialized ArrayList. A ClassNotFoundException or
                    // IOException returns an empty list, but any other stored type throws
                    // ClassCastException to the caller.
                    data = (ArrayList) ois.readObject();
                } catch (ClassNotFoundException e) {
                }
            } finally {
                fis.close();
            }
        } catch (IOException ioe) {
        }
        return data;
    }

    /**
     * Almacena los datos del fichero en el cach?. Antes de utilizar este
     * m?todo, hay que llamar a createUserCache
     *
     * @param hashcode         fichero del cach?.
     * @param data Array de objetos con los datos.
     */
    public static synchronized boolean writeArrayInCache(String hashcode, ArrayList data) throws Exception {
        if (userFolder == null)
            throw new Exception("No cache was created for this user...please call createUserCache");

        File tempFile = new File(userFolder.getAbsolutePath() + "/" + hashcode);
        if (!tempFile.exists()) tempFile.createNewFile();
        FileOutputStream fos = new FileOutputStream(tempFile);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Every element must be Serializable, otherwise writeObject throws
            // NotSerializableException to the caller.
            oos.writeObject(data);
        } finally {
            fos.close();
        }
        return true;
    }

    /**
     * Crear el cach? de uusario.
     *
     * @param ctx    Contexto de la Actividad.
     * @param idUser Identificador del usuario.
     * @return Retorna verdadero en caso de ?xito, falso en caso de error.
     */
    public static synchronized boolean createUserCache(Context ctx,
                                                       String idUser) {
        boolean success = true;
        try {
            File appCache = ctx.getCacheDir();
            // The user folder is a subdirectory of the app cache directory, named by idUser as
            // given. The cleanCache sweeps in AudioUtils and FyMediaPlayer skip directories, so it
            // survives them.
            userFolder = new File(appCache.getAbsolutePath() + "/" + idUser);
            // The result of mkdir is not checked. Only a SecurityException makes this return
            // false.
            if (!userFolder.exists()) userFolder.mkdir();
        } catch (SecurityException e) {
            success = false;
        }

        return success;
    }

    /**
     * Borrar el cach? de usuario. Atenci?n: Este m?todo no guarda los datos.
     * Para almacenar uno de los datores de un fichero cach? se debe utilizar el
     * m?todo writeFileInCache. Si no llamamos a writeFileInCache, los datos se
     * perder?n.
     *
     * @param ctx    Contexto de la Actividad.
     * @param idUser Identificador del usuario.
     * @return Retorna verdadero en caso de ?xito, falso en caso de error.
     */
    @SuppressWarnings("unused")
    public static synchronized boolean deleteUserCache(Context ctx, String idUser) {
        boolean success = false;
        try {
            File appCache = ctx.getCacheDir();
            // Points userFolder at idUser's folder even if another user was active. Afterwards it
            // is null, so reads come back empty until createUserCache runs again.
            userFolder = new File(appCache.getAbsolutePath() + "/" + idUser);
            if (userFolder.exists() && userFolder.isDirectory()) {
                // Only direct children are deleted. File.delete fails on a non-empty directory, so
                // a nested folder leaves the user folder in place.
                String[] children = userFolder.list();
                for (int i = 0, total = children.length; i < total; i++) {
                    new File(userFolder, children[i]).delete();
                }
            }
            userFolder.delete();
            userFolder = null;
            // True means no SecurityException was thrown. The results of the delete calls are not
            // checked.
            success = true;
        } catch (SecurityException e) {
            success = false;
        }

        return success;
    }

    /**
     * Pregunta si existe el cach? de uusario.
     */
    public static boolean existsUserCache() {
        // False before createUserCache and after deleteUserCache.
        if (userFolder == null) return false;
        return userFolder.exists();
    }

    /**
     * Pregunta si existe el fichero del cach?.
     */
    public static boolean existsFileInCache(String fileName) throws Exception {
        if (userFolder == null)
            throw new Exception("No cache was created for this user...please call createUserCache");
        File tempFile = new File(userFolder.getAbsolutePath() + "/" + fileName);
        return tempFile.exists();
    }

}
