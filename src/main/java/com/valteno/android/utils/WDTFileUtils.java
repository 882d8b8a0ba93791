package com.valteno.android.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * Contains utility methods involving file access.<br>
 *
 * </p>
 */
public final class WDTFileUtils {

    /**
     * Constants
     */
    public static final String MIME_TYPE_PDF = "application/pdf";


    /**
     * Loads the `.plist` asset file from the `/ASSETS` folder with the given file name returning its
     * contents packaged in a `Map`.
     *
     * @return A `Map` containing the parsed `.plist` file data, or `null` if the file does not
     * exist, or could not be read due to permissions or because the file is not in `.plist` format.
     */
    public static Map<String, Object> loadAssetPropertyListDictionary(String inFilename) {


        // Stays null on any failure, including a missing file, a parse error or running out of
        // memory, so callers cannot tell these cases apart.
        LinkedHashMap<String, Object> aOutResults = null;
        Context aAppContext = WDTResourceUtils.appContext();

        // Without an app context or a file name, the method returns null without touching the
        // asset manager.
        if ((aAppContext != null) && !WDTStringUtils.isEmpty(inFilename)) {

            InputStream aInputStream = null;

            try {
                try {
                    AssetManager aAssetManager = aAppContext.getAssets();
                    aInputStream = aAssetManager.open(inFilename);

                    if (aInputStream != null) {
                        aOutResults = new XMLPropertyListParser(aInputStream).getRootDictionary();
                    }
                }
                catch (IOException aNsdError) {
                }
                catch (OutOfMemoryError aOutError) {
                }
            }
            finally {
                // Runs in finally so the asset stream is closed even when parsing fails or memory
                // runs out. The inner try keeps error handling separate from cleanup.
                WDTFileUtils.closeQuietly(aInputStream);
            }
        }

        return aOutResults;
    }

    /**
     * Loads the `.plist` asset file from the `/ASSETS` folder with the given file name returning its
     * contents packaged in a `List`.
     *
     * @return A `List` of objects read from the arrays elements, or `null` if the file does not
     * exist, or could not be read due to permissions or because the file is not in `.plist` format.
     */
    public static List<Object> loadAssetPropertyListArray(String inFilename) {

        // Stays null on any failure, including a missing file, a parse error or running out of
        // memory.
        ArrayList<Object> aOutResults = null;
        Context aAppContext = WDTResourceUtils.appContext();

        if ((aAppContext != null) && !WDTStringUtils.isEmpty(inFilename)) {

            InputStream aInputStream = null;

            try {
                try {
                    AssetManager aAssetManager = aAppContext.getAssets();
                    aInputStream = aAssetManager.open(inFilename);

                    if (aInputStream != null) {
                        aOutResults = new XMLPropertyListParser(aInputStream).getRootArray();
                    }
                }
                catch (IOException aNsdError) {
                }
                catch (OutOfMemoryError aOutError) {
                }
            }
            finally {
                // Runs in finally so the asset stream is closed on every path.
                WDTFileUtils.closeQuietly(aInputStream);
            }
        }

        return aOutResults;
    }

    /**
     * Lists the names of the assets found at the given path within the `/ASSETS` folder.
     *
     * @return The names of the assets at the path, or `null` if they could not be listed.
     */
    public static String[] listAssets(String inAssetPath) {

        String[] aOutFilenames = null;
        Context aAppContext = WDTResourceUtils.appContext();

        if ((aAppContext != null) && !WDTStringUtils.isEmpty(inAssetPath)) {

            try {
                AssetManager aAssetManager = aAppContext.getAssets();
                aOutFilenames = aAssetManager.list(inAssetPath);
            }
            catch (IOException aIoError) {
                aIoError.printStackTrace();
            }
            catch (OutOfMemoryError aOutOfMemError) {
            }
        }

        return aOutFilenames;
    }

    /**
     * Searches the `/ASSETS` folder for a file with the given name and if found loads its data into
     * and returns it otherwise returns `null` if no such file exists.
     *
     * @return The contents of the file on success, or `null` if the file does not exist.
     */
    public static byte[] readAsset(String inAssetPath) {

        byte[] aOutData = null;
        Context aAppContext = WDTResourceUtils.appContext();

        if ((aAppContext != null) && !WDTStringUtils.isEmpty(inAssetPath)) {

            InputStream aInputStream = null;

            try {
                try {
                    AssetManager aAssetManager = aAppContext.getAssets();
                    aInputStream = aAssetManager.open(inAssetPath);

                    //Read the entire file
                    aOutData = readStream(aInputStream);
                }
                catch (IOException aIoError) {
                    aIoError.printStackTrace();
                }
                catch (OutOfMemoryError aOutOfMemError) {
                    // Running out of memory yields null instead of propagating the error.
                    aOutData = null;
                }
            }
            finally {
                // Runs in finally so the asset stream is closed on every path.
                WDTFileUtils.closeQuietly(aInputStream);
            }
        }

        return aOutData;
    }

    /**
     * Searches the `/ASSETS` folder for a file with the given name and loads its data into the specified
     * text view as a series of lines.
     */
    public static void readAssetIntoTextView(String inAssetPath, TextView inTextView) {

        Context aAppContext = WDTResourceUtils.appContext();

        if ((aAppContext != null) && !WDTStringUtils.isEmpty(inAssetPath)) {

            BufferedReader aBufferedReader = null;

            try {
                AssetManager aAssetManager = aAppContext.getAssets();
                aBufferedReader = new BufferedReader(new InputStreamReader(aAssetManager.open(inAssetPath)));

                StringBuilder aFileContents = new StringBuilder();
                String aReadLine;

                while ((aReadLine = aBufferedReader.readLine()) != null) {
                    // readLine strips line terminators, so '\n' is re-added after every line,
                    // including the last one. "\r\n" endings therefore become "\n".
                    aFileContents.append(aReadLine).append('\n');
                }

                // This touches the view, so the method must run on the thread that owns
                // inTextView.
                inTextView.setText(aFileContents);

            }
            catch (IOException aIoError) {
            }
            catch (OutOfMemoryError aOutOfMemError) {
            }
            finally {
                WDTFileUtils.closeQuietly(aBufferedReader);
            }
        }
    }

    /**
     * Searches the `/ASSETS` folder for a file with the given name and if found loads its data into
     * and returns it in a `JsonObject` dictionary otherwise returns `null` if no such file exists.
     *
     * @return The contents of the file on success, or `null` if the file does not exist.
     */
    public static JsonObject readJsonAsset(String inAssetPath) {

        JsonObject aOutDictionary = null;

        // A missing or unreadable asset gives null here, and null is returned without attempting
        // to parse.
        byte[] aAssetData = WDTFileUtils.readAsset(inAssetPath);

        if (aAssetData != null) {
            aOutDictionary = WDTGsonUtils.jsonObjectFromData(aAssetData);
        }

        return aOutDictionary;
    }

    /**
     * Checks if a file exists in the specified parent directory with the given file name.
     *
     * @return `true` if the file exists, or `false` otherwise.
     */
    public static boolean fileExists(File inParentDir, String inFilename) {
        // Same precondition as filesInDirectory: inParentDir must be an existing, readable
        // directory.
        return Arrays.asList(inParentDir.list()).contains(inFilename);
    }

    /**
     * Checks if a file exists at the given file path.
     *
     * @return `true` if the file exists, or `false` otherwise.
     */
    public static boolean fileExistsAtPath(String inFilePath) {

        boolean aOutExists = false;

        // inFilePath must contain at least one '/'. With none, lastIndexOf returns -1 and
        // substring(0, -1) below throws. For example, "/data/x/a.txt" splits into the directory
        // "/data/x" and the name "a.txt".
        int aFileSepIndex = inFilePath.lastIndexOf("/");

        String aFilePath = inFilePath.substring(0, aFileSepIndex);
        String aFilename = inFilePath.substring(aFileSepIndex + 1);

        File aFileDir = new File(aFilePath);

        if (aFileDir.exists()) {

            //It can be null if the directory access is denied
            String[] aDirList = aFileDir.list();

            if (aDirList != null) {
                // The check is an exact name match against the directory listing, so case and any
                // trailing separator must match the entry.
                aOutExists = (Arrays.asList(aDirList).contains(aFilename));
            }
        }

        return aOutExists;
    }

    /**
     * Retrieves a list of filenames representing the contents of the given directory.
     *
     * @param inParentDir The parent directory `File`, which MUST exist.
     * @return `List` of contents represented by each file name within the directory.
     */
    public static List<String> filesInDirectory(File inParentDir) {
        // inParentDir must be an existing, readable directory. Otherwise list() returns null and
        // Arrays.asList throws NullPointerException. The returned list is fixed-size and cannot be
        // added to.
        return Arrays.asList(inParentDir.list());
    }


    /**
     * Retrieves the immediate parent directory of the specified file.
     *
     * @param inFile The file to find the parent directory for.
     * @return The parent directory, or `null` if the file is `null` or has no parent part.
     */
    public static File getParentDirectory(File inFile) {

        File aOutParentDir = null;

        if (inFile != null) {
            aOutParentDir = inFile.getParentFile();
        }

        return aOutParentDir;
    }

    /**
     * Retrieves the absolute file path of the immediate parent directory of the specified file.
     *
     * @param inFile The file to get the parent directory path for.
     * @return The file path, or `null` if the file is invalid.
     */
    public static String getParentDirectoryPath(File inFile) {
        // getParent returns null when the path has no parent part, for example new File("a.txt").
        return ((inFile != null) ? inFile.getParent() : null);
    }


    /**
     * Generates a new random UUID string for use as a file name.
     *
     * @return A file name that is very likely unique.
     */
    public static String generateUniqueName() {
        // The result is the standard 36-character UUID text, without any extension.
        return (UUID.randomUUID().toString());
    }

    /**
     * Generates a `File` with a unique name and the specified extension within the app's external
     * files directory of the given type.
     *
     * @return A `File` that represents a unique file name for the app (though this is very likely
     * but not guaranteed), or `null` if the arguments are empty or external storage is not writable.
     */
    public static File generateUniqueFile(String inDirectoryType, String inFileExtension) {

        Context aAppContext = WDTResourceUtils.appContext();
        File aOutFile = null;

        // All four conditions must hold, so a null result cannot tell a caller which one failed.
        if ((aAppContext != null) && !WDTStringUtils.isEmpty(inDirectoryType)
                && !WDTStringUtils.isEmpty(inFileExtension) && WDTDeviceUtils.isExternalStorageWritable()) {

            File aPrivatePublicDir = aAppContext.getExternalFilesDir(inDirectoryType);
            String aFilename = generateUniqueName();

            // The separating dot is added only when missing. For example, both "png" and ".png"
            // produce "<uuid>.png".
            if (WDTStringUtils.isValid(inFileExtension)) {
                if (!inFileExtension.startsWith(".")) {
                    aFilename = aFilename.concat(".");
                }
                aFilename = aFilename.concat(inFileExtension);
            }

            aOutFile = new File(aPrivatePublicDir, aFilename);
        }

        return aOutFile;
    }


    /**
     * Creates a directory at the specified path, but only if a directory does not already exist at
     * that location.
     *
     * @return The `File` reference to the new directory, or `null` if the directory could not be
     * created, and does not already exist.
     */
    public static File createDirectory(String inAbsoluteDirPath) {

        File aOutDir = new File(inAbsoluteDirPath);

        // An existing directory is returned as is. mkdir creates only the last path segment, so a
        // missing parent gives null. A regular file already at the path also gives null.
        if (!aOutDir.isDirectory() && !aOutDir.mkdir()) {
            aOutDir = null;
        }

        return aOutDir;
    }

    /**
     * Creates a sub-directory relative to the specified directory and returns it on success, otherwise
     * returns `null` if the directory could not be created.
     *
     * @return The `File` reference to the new directory, or `null` if the directory could not be
     * created, and does not already exist.
     */
    public static File createDirectory(File inParentDir, String inSubdirectoryName) {

        // The child path is built with a literal '/' separator, and inSubdirectoryName is used as
        // given.
        String aAbsSubdirPath = String.format("%s/%s", inParentDir.getAbsolutePath(), inSubdirectoryName);
        File aOutDir = new File(aAbsSubdirPath);

        if (!aOutDir.isDirectory() && !aOutDir.mkdir()) {
            aOutDir = null;
        }

        return aOutDir;
    }

    /**
     * Deletes each entry currently in the specified directory. Non-empty sub-directories cannot be
     * deleted and remain in place, as does the directory itself.
     */
    public static void purgeDirectory(File inDirectory) {

        // Each entry is deleted with a single delete() call and the result is ignored. Non-empty
        // sub-directories and undeletable files are left in place without any error.
        for (String aFile : filesInDirectory(inDirectory)) {
            String aFilePath = String.format("%s/%s", inDirectory.getPath(), aFile);
            new File(aFilePath).delete();
        }
    }

    /**
     * Deletes each entry currently in the directory at the specified path. Non-empty sub-directories
     * cannot be deleted and remain in place, as does the directory itself.
     */
    public static void purgeDirectory(String inAbsoluteDirPath) {
        purgeDirectory(new File(inAbsoluteDirPath));
    }


    /**
     * Reads the entire contents of a stream and returns the result. The stream is closed afterwards.
     *
     * @return A byte[] instance containing the stream's contents, or `null` if the stream is `null`
     * or could not be read.
     */
    public static byte[] readStream(InputStream inStream) {

        byte[] aOutStreamData = null;

        if (inStream != null) {

            //Read the entire stream and it's contents in (hopefully) bulk.
            ByteArrayOutputStream aOutputStream = null;

            try {
                try {
                    aOutputStream = new ByteArrayOutputStream();
                    // The stream is copied in 1024-byte chunks until read returns -1. For example,
                    // a 2500-byte stream takes reads of 1024, 1024 and 452 bytes.
                    byte[] aBuffer = new byte[1024];
                    int aLen;
                    while ((aLen = inStream.read(aBuffer)) != -1) {
                        aOutputStream.write(aBuffer, 0, aLen);
                    }

                    // Assigned only after the loop reaches end of stream, so an IOException part
                    // way through returns null rather than partial data.
                    aOutStreamData = aOutputStream.toByteArray();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (OutOfMemoryError e) {
                    //Just return null
                }
            }
            finally {
                // This method owns the stream it is given and closes it on every path, including
                // failure. Callers must not use inStream again afterwards.
                closeQuietly(inStream);
                closeQuietly(aOutputStream);
            }
        }

        return aOutStreamData;
    }

    /**
     * Reads the entire contents of the content at the given URI and returns the result.
     *
     * @return A byte[] instance containing the content, or `null` if the content could not be
     * accessed.
     */
    public static byte[] readUri(Uri inUri) {

        byte[] aOutData = null;
        Context aAppContext = WDTResourceUtils.appContext();

        if ((aAppContext != null) && (inUri != null)) {

            try {
                InputStream aStream = aAppContext.getContentResolver().openInputStream(inUri);
                // Ownership of aStream passes to readStream, which closes it, so it is not closed
                // here.
                aOutData = readStream(aStream);
            }
            catch (FileNotFoundException aIoError) {
                aIoError.printStackTrace();
            }
        }

        return aOutData;
    }

    /**
     * Reads the entire contents of a file and returns the result.
     *
     * @return A byte[] instance containing the file's contents, or `null` if the file could not be
     * accessed.
     */
    public static byte[] readFile(File inFile) {

        byte[] aOutFileData = null;

        if (inFile != null) {

            try {
                FileInputStream aFileStream = new FileInputStream(inFile);
                // readStream closes aFileStream, so no finally block is needed here.
                aOutFileData = readStream(aFileStream);
            }
            catch (FileNotFoundException aFileNotFoundError) {
                //Returns null
            }
        }

        return aOutFileData;
    }

    /**
     * Writes text from a string to the given file. If the file already exists the text is appended,
     * otherwise the file is created. If the file could not be created or written to (due to
     * permissions access for example) then the operation fails.
     */
    public static void writeToFile(File inFile, String inData) {

        if ((inFile != null) && (inData != null)) {

            BufferedWriter aBufferedWriter = null;

            try {
                try {
                    // The append flag follows whether the file already exists. An existing file
                    // gets inData added after its current contents, and a missing file is created
                    // fresh. For example, writing "b" twice to a new file leaves "bb".
                    FileWriter aFileWriter = new FileWriter(inFile.getAbsolutePath(), inFile.exists());
                    aBufferedWriter = new BufferedWriter(aFileWriter);
                    aBufferedWriter.write(inData);
                    aBufferedWriter.flush();
                }
                catch (IOException e) {
                }
                catch (OutOfMemoryError e) {
                }
            }
            finally {
                WDTFileUtils.closeQuietly(aBufferedWriter);
            }
        }
    }

    /**
     * Writes text from a string to a file specified by the given directory and file name. If the
     * file already exists the text is appended, otherwise the file is created. If the file could not
     * be created or written to (due to permissions access for example) then the operation fails.
     */
    public static void writeToFile(File inParentDir, String inFileName, String inData) {
        if ((inParentDir != null) && (inFileName != null) && (inData != null)) {
            writeToFile(new File(inParentDir, inFileName), inData);
        }
    }

    /**
     * Writes text from a string to a file specified by the given absolute path. If the file already
     * exists the text is appended, otherwise the file is created. If the file could not be created
     * or written to (due to permissions access for example) then the operation fails.
     */
    public static void writeToFile(String inAbsoluteFilePath, String inData) {
        if ((inAbsoluteFilePath != null) && (inData != null)) {
            // Checked here because new File((String) null) throws NullPointerException.
            writeToFile(new File(inAbsoluteFilePath), inData);
        }
    }

    /**
     * Writes data from a byte array to the given file, replacing any existing contents. If the file
     * could not be created or written to (due to permissions access for example) then the operation
     * fails.
     */
    public static void writeToFile(File inFile, byte[] inData) {

        if ((inFile != null) && (inData != null)) {

            BufferedOutputStream aBufferedOutputStream = null;

            try {
                try {
                    // Unlike the String overload, this stream is opened without the append flag,
                    // so any existing contents are replaced by inData.
                    aBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(inFile));
                    aBufferedOutputStream.write(inData);
                    aBufferedOutputStream.flush();
                }
                catch (IOException e) {
                }
                catch (OutOfMemoryError e) {
                }
            }
            finally {
                WDTFileUtils.closeQuietly(aBufferedOutputStream);
            }
        }
    }

    /**
     * Writes data from a byte array to a file specified by the given directory and file name,
     * replacing any existing contents. If the file could not be created or written to (due to
     * permissions access for example) then the operation fails.
     */
    public static void writeToFile(File inParentDir, String inFileName, byte[] inData) {
        if ((inParentDir != null) && (inFileName != null) && (inData != null)) {
            writeToFile(new File(inParentDir, inFileName), inData);
        }
    }

    /**
     * Writes data from a byte array to a file specified by the given absolute path, replacing any
     * existing contents. If the file could not be created or written to (due to permissions access
     * for example) then the operation fails.
     */
    public static void writeToFile(String inAbsoluteFilePath, byte[] inData) {
        if ((inAbsoluteFilePath != null) && (inData != null)) {
            writeToFile(new File(inAbsoluteFilePath), inData);
        }
    }

    /**
     * Writes the data into a new file in the app's external `Downloads` files directory with the
     * given extension. This method automatically generates a unique base (file name prefix) name for
     * the file based on a random UUID value.
     *
     * @return A `File` instance referring to the new file, or `null` if the data or extension is
     * `null` or the file could not be generated or written.
     */
    public static File writeDataToFile(byte[] inData, String inFileExtension) {

        File aOutFile = null;

        if ((inFileExtension != null) && (inData != null)) {
            // If generateUniqueFile returns null (empty extension, no app context or unwritable
            // storage), the write below does nothing and null is returned.
            aOutFile = generateUniqueFile(Environment.DIRECTORY_DOWNLOADS, inFileExtension);
            writeToFile(aOutFile, inData);

            if ((aOutFile != null) && (aOutFile.length() != inData.length)) {
                aOutFile.delete();
                aOutFile = null;
            }
        }

        return aOutFile;
    }


    /**
     * Takes the drawing cache of the `ImageView` and writes it as a `.png` file into the app's
     * external `Pictures` files directory.
     *
     * @return A `File` instance referring to the new file, or `null` if the image view has no
     * drawing cache or writing failed.
     */
    public static File writeImageViewToFile(ImageView inImageView) {

        File aOutFile = null;

        if (inImageView != null) {
            Bitmap aBitmap = WDTBitmapUtils.getDrawingCache(inImageView);

            if (aBitmap != null) {
                aOutFile = writeBitmapToFile(inImageView.getContext(), aBitmap);
                // The bitmap is recycled here whatever the outcome of the write, so the drawing
                // cache bitmap must not be used afterwards.
                aBitmap.recycle();
            }
        }

        return aOutFile;
    }

    /**
     * Writes the given `Bitmap` instance as a `.png` file into the app's external `Pictures` files
     * directory and recycles the bitmap. On failure an error dialog is displayed.
     *
     * @return The `File` instance references the new file, or `null` if something failed.
     */
    public static File writeBitmapToFile(Context inActivityContext, Bitmap inBitmap) {

        File aOutBitmapFile = null;

        if (inBitmap != null) {

            // The name is fixed per app, for example "com.example.appbitmap.png", so each call
            // overwrites the file written by the previous call.
            String aFileName = String.format("%sbitmap.png",
                    inActivityContext.getPackageName());

            FileOutputStream aOutputStream = null;

            try {
                File aImageDir = inActivityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                aOutBitmapFile = new File(aImageDir, aFileName);

                aOutputStream = new FileOutputStream(aOutBitmapFile);
                // PNG is lossless, so the quality value of 100 is ignored by the encoder.
                inBitmap.compress(Bitmap.CompressFormat.PNG, 100, aOutputStream);

                aOutputStream.flush();
                aOutputStream.close();
                inBitmap.recycle();

            }
            catch (Exception aException) {
                // Any failure shows a dialog through inActivityContext, so it must be a context
                // able to host a dialog, not the application context.
                String aTitle = inActivityContext.getString(R.string.dialogTitleSharingErr);
                String aMessage = inActivityContext.getString(R.string.dialogMsgSharingErr);
                WDTInterfaceUtils.displayDialogWithOK(inActivityContext, aTitle, aMessage);

                // Cleared so that callers never receive a File after a failed write.
                aOutBitmapFile = null;
            }
            finally {
                closeQuietly(aOutputStream);
            }
        }

        return aOutBitmapFile;
    }

    /**
     * Deletes the specified file.
     */
    public static void deleteFile(File inFile) {

        if (inFile != null) {
            inFile.delete();
        }
    }

    /**
     * Deletes all the files in the list if it is not `null` and its size is non-zero.
     */
    public static void deleteFiles(List<File> inFiles) {

        // Every element must be non-null, because delete() is called on each one and the results
        // are ignored.
        if ((inFiles != null) && (inFiles.size() != 0)) {

            for (File aFile : inFiles) {
                aFile.delete();
            }
        }
    }

    /**
     * Accepts null so that finally blocks can call it even when the resource was never opened.
     * Close failures are discarded because the data has already been read or written.
     */
    private static void closeQuietly(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            }
            catch (IOException aIoError) {
            }
        }
    }

    /**
     * Adds the given image file to the system gallery.
     *
     * @param inContext  An Activity context.
     * @param inFilePath The absolute path for the media file.
     * @param inMimeType MIME type of the media file (i.e. image/JPG).
     */
    public static void addImageToGallery(Context inContext, String inFilePath, String inMimeType) {

        ContentValues aContentValues = new ContentValues();

        // The date taken is the time of insertion, not the time the image was captured.
        aContentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        aContentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, inMimeType);
        // The gallery entry refers to the file by its absolute path, so inFilePath must be
        // absolute.
        aContentValues.put(MediaStore.MediaColumns.DATA, inFilePath);

        ContentResolver aContentResolver = inContext.getContentResolver();
        aContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                aContentValues);
    }

    /**
     * Adds the given video file to the system gallery.
     *
     * @param inContext  An Activity context.
     * @param inFilePath The absolute path for the media file.
     * @param inMimeType MIME type of the media file.
     */
    public static void addVideoToGallery(Context inContext, String inFilePath, String inMimeType) {

        ContentValues aContentValues = new ContentValues();

        aContentValues.put(MediaStore.Video.VideoColumns.MIME_TYPE, inMimeType);
        // As with images, the entry refers to the file by its absolute path.
        aContentValues.put(MediaStore.MediaColumns.DATA, inFilePath);

        ContentResolver aContentResolver = inContext.getContentResolver();
        aContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                aContentValues);
    }

    /**
     * Attempts to resolve the MIME type from the given URI, first through the content resolver and
     * then from the file extension of the URI's last path segment.
     *
     * @return The MIME type or `null` if it cannot be determined.
     */
    public static String mimeTypeFromUri(Uri inUri) {

        Context aAppContext = WDTResourceUtils.appContext();
        String aOutMimeType = null;

        if ((aAppContext != null) && (inUri != null)) {
            //First try the best route
            aOutMimeType = aAppContext.getContentResolver().getType(inUri);

            if (aOutMimeType == null) {
                //Otherwise try file extension
                String aExtension = MimeTypeMap.getFileExtensionFromUrl(inUri.getLastPathSegment());

                if (aExtension != null) {
                    aOutMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(aExtension);
                }
            }
        }

        return aOutMimeType;
    }
}
